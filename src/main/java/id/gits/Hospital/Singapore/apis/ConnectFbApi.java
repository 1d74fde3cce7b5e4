/*
 * Posts a Facebook id and token to user/connectfb together with the logged user's id and token.
 * The answer's result is decoded as a plain Object and ignored, and a success only calls
 * onApiResultOk.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.utils.Utils;

/**
 * user/connectfb: links a Facebook account to the logged user.
 */
public class ConnectFbApi extends BaseApi<Object> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk();
	}

	private final ApiResultListener listener;

	public ConnectFbApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, Object.class);
		this.listener = listener;
	}

	public void callApi(String fbId, String fbToken) {
		// BaseApi.post leaves any null value out of the form, so a null fbId or fbToken drops that
		// field.
		post("user/connectfb", "user_id", Utils.getLoggedUserId(ctx), "token", Utils.getLoggedToken(ctx),
				"fb_id", fbId, "fb_token", fbToken);
	}

	@Override
	protected void onResult(Object result) {
		listener.onApiResultOk();
	}
}
