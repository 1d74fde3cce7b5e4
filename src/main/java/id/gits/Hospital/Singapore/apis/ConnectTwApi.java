/*
 * Posts a Twitter username, id, token and secret to user/connecttw together with the logged user's
 * id and token. The answer's result is decoded as a plain Object and ignored, and a success only
 * calls onApiResultOk.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.utils.Utils;

/**
 * user/connecttw: links a Twitter account to the logged user.
 */
public class ConnectTwApi extends BaseApi<Object> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk();
	}

	private final ApiResultListener listener;

	public ConnectTwApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, Object.class);
		this.listener = listener;
	}

	public void callApi(String username, String twId, String twToken, String twSecret) {
		// The logged id and token are read from Utils when callApi runs; BaseApi.post drops any
		// argument that is null.
		post("user/connecttw", "user_id", Utils.getLoggedUserId(ctx), "token", Utils.getLoggedToken(ctx),
				"username", username, "tw_id", twId, "tw_token", twToken, "tw_secret", twSecret);
	}

	@Override
	protected void onResult(Object result) {
		listener.onApiResultOk();
	}
}
