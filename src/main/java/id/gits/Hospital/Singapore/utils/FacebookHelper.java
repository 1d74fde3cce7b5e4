package id.gits.Hospital.Singapore.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import id.gits.Hospital.Singapore.R;

/**
 * Keeps a screen's Facebook session: there is always an active session while the screen lives,
 * and when it opens the user's Facebook id and token go to OnFbComplete.
 */
public class FacebookHelper {

	public interface OnFbComplete {
		public void onLoginFbComplete(String fbId, String fbToken);
	}

	private final Activity activity;
	private final OnFbComplete onFbComplete;
	/** The screen shows a "Login with Facebook" button (btn_login_fb) that opens the session. */
	private final boolean hasLoginButton;
	private boolean destroyed;

	private final Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if (!state.isOpened() || destroyed)
				return;
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// a reply that arrives after the screen is gone is dropped
					if (user != null && !destroyed)
						onFbComplete.onLoginFbComplete(user.getId(), session.getAccessToken());
				}
			}).executeAsync();
		}
	};

	public FacebookHelper(Activity activity, Bundle savedInstanceState, OnFbComplete onFbComplete,
			boolean hasLoginButton) {
		this.activity = activity;
		this.onFbComplete = onFbComplete;
		this.hasLoginButton = hasLoginButton;
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null)
				session = Session.restoreSession(activity, null, callback, savedInstanceState);
			if (session == null)
				session = new Session(activity);
			Session.setActiveSession(session);
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		session.addCallback(callback);
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
			session.openForRead(null);
		if (hasLoginButton) {
			activity.findViewById(R.id.btn_login_fb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openForRead();
				}
			});
		}
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onDestroy() {
		destroyed = true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	/** Asks the user to log in to Facebook with read permission. */
	public void openForRead() {
		Session.openActiveSession(activity, true, callback);
	}
}
