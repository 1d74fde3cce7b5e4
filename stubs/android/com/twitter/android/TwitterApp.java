/*
 * Stand-in for the Twitter sign-in helper, whose service cannot be reached here: there is never an
 * access token, and authorize() reports to the listener that signing in is not available.
 */
package com.twitter.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TwitterApp {

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	/** The token of a signed-in account. */
	public static class AccessToken {
		public long getUserId() {
			return 0;
		}

		public String getScreenName() {
			return "";
		}

		public String getToken() {
			return "";
		}

		public String getTokenSecret() {
			return "";
		}
	}

	private final Activity activity;
	private TwDialogListener listener;

	public TwitterApp(Activity activity) {
		this.activity = activity;
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		return false;
	}

	public AccessToken getAccessToken() {
		return null;
	}

	public String getUsername() {
		return "";
	}

	public String getId() {
		return "";
	}

	public void authorize() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onError("Twitter sign-in is not available");
			}
		});
	}

	public void logoutTwitter() {
	}

	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
	}
}
