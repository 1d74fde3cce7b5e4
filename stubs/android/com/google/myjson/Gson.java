/*
 * Stand-in for the repackaged Gson the app was built with: hands the work on to Google's Gson.
 */
package com.google.myjson;

public class Gson {

	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
