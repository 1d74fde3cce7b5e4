/*
 * POSTs the given user id with the stored token to user/logout. The answer's result is ignored;
 * only success or failure reaches the listener.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.utils.Utils;

/**
 * user/logout: ends the logged user's token on the server.
 */
public class LogoutApi extends BaseApi<Object> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk();
	}

	private final ApiResultListener listener;

	public LogoutApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, Object.class);
		this.listener = listener;
	}

	public void callApi(String userId) {
		// The token is read from Utils when this method runs, not when the object is made.
		post("user/logout", "user_id", userId, "token", Utils.getLoggedToken(ctx));
	}

	@Override
	protected void onResult(Object result) {
		listener.onApiResultOk();
	}
}
