package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.utils.Utils;

/**
 * review/delete: deletes one of the logged user's reviews.
 */
public class ReviewDeleteApi extends BaseApi<Object> {

	public interface ApiResultListener extends BaseApi.Listener {
		/** position is the one given to callApi, the review's place in the caller's list. */
		public void onApiResultOk(int position);
	}

	private final ApiResultListener listener;
	private int position;

	public ReviewDeleteApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, Object.class);
		this.listener = listener;
	}

	public void callApi(String reviewId, int position) {
		this.position = position;
		post("review/delete", "review_id", reviewId, "user_id", Utils.getLoggedUserId(ctx),
				"token", Utils.getLoggedToken(ctx));
	}

	@Override
	protected void onResult(Object result) {
		listener.onApiResultOk(position);
	}
}
