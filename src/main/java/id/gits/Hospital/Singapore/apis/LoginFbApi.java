/*
 * POSTs a Facebook id and token to user/loginfb and passes the decoded UserDao to onApiResultOk.
 * Unlike MyProfileApi, it stores nothing itself and leaves keeping the user to the listener.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.dao.UserDao;

/**
 * user/loginfb: logs in the user linked to a Facebook id.
 */
public class LoginFbApi extends BaseApi<UserDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(UserDao user);
	}

	private final ApiResultListener listener;

	public LoginFbApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, UserDao.class);
		this.listener = listener;
	}

	public void callApi(String fbId, String fbToken) {
		post("user/loginfb", "fb_id", fbId, "fb_token", fbToken);
	}

	@Override
	protected void onResult(UserDao user) {
		listener.onApiResultOk(user);
	}
}
