/*
 * GETs review/stream with a user id, a position and a page, and passes the decoded ReviewDao list
 * on. A null userId, lat or lng is left out of the query, while the boxed int page is always sent.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.ReviewDao;

import java.util.List;

/**
 * review/stream: everyone's reviews, nearest hospital first then newest, a page of 10 at a time.
 */
public class StreamApi extends BaseApi<List<ReviewDao>> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<ReviewDao> reviews);
	}

	private final ApiResultListener listener;

	public StreamApi(Context ctx, ApiResultListener listener) {
		// The same TypeToken pattern as the other list calls: without it, Gson would decode each
		// item as a map rather than as a ReviewDao.
		super(ctx, listener, new TypeToken<List<ReviewDao>>() {}.getType());
		this.listener = listener;
	}

	/** page counts from 1. */
	public void callApi(String userId, String lat, String lng, int page) {
		get("review/stream", "user_id", userId, "lat", lat, "lng", lng, "page", page);
	}

	@Override
	protected void onResult(List<ReviewDao> reviews) {
		listener.onApiResultOk(reviews);
	}
}
