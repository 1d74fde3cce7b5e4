/*
 * GETs review/list for a hospital and a parent id and passes the decoded ReviewDao list on. The
 * one-argument call sends the same request with parent "0".
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.ReviewDao;

import java.util.List;

/**
 * review/list: a hospital's reviews, or one review's comments, newest first.
 */
public class HospitalReviewApi extends BaseApi<List<ReviewDao>> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<ReviewDao> reviews);
	}

	private final ApiResultListener listener;

	public HospitalReviewApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, new TypeToken<List<ReviewDao>>() {}.getType());
		this.listener = listener;
	}

	/**
	 * Delegates with "0", so a call with only the hospital id asks for the top-level reviews
	 * rather than a review's comments.
	 */
	public void callApi(String hospitalId) {
		callApi(hospitalId, "0");
	}

	/** The comments of review parentId; "0" for the hospital's reviews. */
	public void callApi(String hospitalId, String parentId) {
		get("review/list", "hospital_id", hospitalId, "parent", parentId);
	}

	@Override
	protected void onResult(List<ReviewDao> reviews) {
		listener.onApiResultOk(reviews);
	}
}
