package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.dao.UserDao;

/**
 * user/login: logs in with login name or e-mail and password; the user comes with a fresh token.
 */
public class LoginApi extends BaseApi<UserDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(UserDao user);
	}

	private final ApiResultListener listener;

	public LoginApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, UserDao.class);
		this.listener = listener;
	}

	public void callApi(String username, String password) {
		post("user/login", "username", username, "password", password);
	}

	@Override
	protected void onResult(UserDao user) {
		listener.onApiResultOk(user);
	}
}
