/*
 * GETs review/user for a user id and a page number and passes the decoded ReviewDao list to
 * onApiResultOk; a null user id drops that parameter.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.ReviewDao;

import java.util.List;

/**
 * review/user: one user's reviews, newest first, a page of 10 at a time.
 */
public class ReviewByUserApi extends BaseApi<List<ReviewDao>> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<ReviewDao> reviews);
	}

	private final ApiResultListener listener;

	public ReviewByUserApi(Context ctx, ApiResultListener listener) {
		// The TypeToken carries the element type, so the items decode as ReviewDao.
		super(ctx, listener, new TypeToken<List<ReviewDao>>() {}.getType());
		this.listener = listener;
	}

	/** page counts from 0. */
	public void callApi(String userId, int page) {
		get("review/user", "user_id", userId, "page", page);
	}

	@Override
	protected void onResult(List<ReviewDao> reviews) {
		listener.onApiResultOk(reviews);
	}
}
