/*
 * GETs user/profile with the logged user's id and token. On success it saves the returned user
 * through Utils.login and then tells the listener.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

/**
 * user/profile: fetches the logged user again and stores it.
 */
public class MyProfileApi extends BaseApi<UserDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(UserDao user);
	}

	private final ApiResultListener listener;

	public MyProfileApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, UserDao.class);
		this.listener = listener;
	}

	public void callApi() {
		get("user/profile", "user_id", Utils.getLoggedUserId(ctx), "token", Utils.getLoggedToken(ctx));
	}

	@Override
	protected void onResult(UserDao user) {
		// The user is saved first, so code run by the listener already reads the fresh user from
		// storage.
		Utils.login(ctx, user);
		listener.onApiResultOk(user);
	}
}
