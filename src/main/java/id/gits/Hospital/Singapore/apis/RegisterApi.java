/*
 * POSTs the sign-up fields to user/register and passes the decoded UserDao on. BaseApi.post drops
 * null fields, such as an absent fbId, from the form.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.dao.UserDao;

/**
 * user/register: makes a new user, who comes with a token.
 */
public class RegisterApi extends BaseApi<UserDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(UserDao user);
	}

	private final ApiResultListener listener;

	public RegisterApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, UserDao.class);
		this.listener = listener;
	}

	public void callApi(String username, String password, String email, String realname, int sex,
			String phone, String birthday, String facebook, String about, String fbId) {
		// sex is an int boxed into the Object varargs, so it is never null and is always sent; the
		// String fields are left out of the form when null.
		post("user/register", "username", username, "password", password, "email", email,
				"realname", realname, "sex", sex, "phone", phone, "birthday", birthday,
				"facebook", facebook, "about", about, "fb_id", fbId);
	}

	@Override
	protected void onResult(UserDao user) {
		listener.onApiResultOk(user);
	}
}
