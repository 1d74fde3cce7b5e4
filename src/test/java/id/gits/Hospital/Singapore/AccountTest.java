/*
 * Robolectric tests of the account flows: login from the main screen, login and register checks,
 * logout, the user's own reviews, and the start of Facebook and Twitter sign-in. AppHost starts
 * the stub server, opens activities and runs the main looper until a condition holds, since
 * replies come back from other threads. The stub keeps its users for the whole run, so each test
 * makes users with fresh names instead of relying on a clean server. Shared preferences carry the
 * login state that each check reads through Utils.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.DetailTest.shown;
import static id.gits.Hospital.Singapore.FeaturedBrowseTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.AppEventsLogger;
import com.google.gson.JsonObject;

import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The text is set directly, with no key events, which is enough for screens that read the
	 * fields on click.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast counts, and it is polled because it appears only after the server's
	 * reply is posted back to the main looper.
	 */
	static void waitForToast(final String text) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void finished(final Activity activity) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Throws unless the latest dialog is an AlertDialog.
	 */
	static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	/** A user on the stub that the app is not logged in as. */
	static UserDao registered() {
		// The stub knows this user with the password "secret", but the app has no stored login.
		UserDao user = AppHost.loginNewUser();
		Utils.logout(AppHost.app());
		return user;
	}

	@Test
	public void moreTabLogsInWithUsernameAndPasswordAndShowsTheUser() {
		UserDao user = registered();
		HospitalPixActivity main = showTab(5);
		assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
		main.findViewById(R.id.btn_settings).performClick();
		// getNextStartedActivity takes this start off the queue, so next() below sees the login
		// screen and not settings.
		assertEquals(MenuPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_login).performClick();
		Activity login = AppHost.next(main);
		// The username field is given the email here, and the login goes through with it.
		type(login, R.id.inp_username, user.getEmail());
		type(login, R.id.inp_password, "secret");
		login.findViewById(R.id.btn_login).performClick();
		finished(login);
		// Compared as text, as login stores the id.
		assertEquals(String.valueOf(user.getId()), Utils.getLoggedUserId(login));

		// Pausing and resuming makes the screen read the login state again.
		AppHost.resume(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(user.getLogin(), shown(main, R.id.tv_username));
		assertEquals(user.getRealname(), shown(main, R.id.tv_fullname));
	}

	@Test
	public void loginSaysWhatIsWrongAndLinksToRegister() {
		UserDao user = registered();
		// The login screen is opened without launch(), so the stub must be started here.
		AppHost.server();
		Activity login = AppHost.open(LoginActivity.class, null);
		login.findViewById(R.id.btn_login).performClick();
		// Empty fields are refused with a dialog, without a request.
		assertEquals("Please fill username and password", dialogMessage());
		type(login, R.id.inp_username, user.getLogin());
		type(login, R.id.inp_password, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitForToast("incorrect username/password");
		assertFalse(Utils.isLoggedIn(login));
		login.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerChecksInOrderThenLogsInAndCloses() {
		AppHost.server();
		Activity register = AppHost.open(RegisterActivity.class, null);
		// Each row is an expected message, then the text typed into the previous field before the
		// click. Click 1 with everything empty asks for a username; "newbie" then asks for a
		// password; "pw1" asks for an email; "newbie-at-mail" is invalid; a valid email leaves the
		// empty confirm field, so the passwords do not match.
		String[][] steps = { { "Please fill username", "" }, { "Please fill password", "newbie" }, { "Please fill email", "pw1" },
				{ "Invalid email", "newbie-at-mail" }, { "The passwords do not match", "newbie@mail.example" } };
		int[] fields = { R.id.inp_username, R.id.inp_password, R.id.inp_email, R.id.inp_email };
		for (int i = 0; i < steps.length; i++) {
			if (i > 0)
				type(register, fields[i - 1], steps[i][1]);
			register.findViewById(R.id.btn_join).performClick();
			assertEquals(steps[i][0], dialogMessage());
		}
		// After the mismatch the password field is shown empty.
		assertEquals("", shown(register, R.id.inp_password));

		assertEquals(3, ((Spinner) register.findViewById(R.id.inp_gender)).getCount());
		register.findViewById(R.id.inp_birthday).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 6, 15);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs the posted date callback. Month 6 is July because months count from 0, which
		// gives "15 July 1990".
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("15 July 1990", shown(register, R.id.inp_birthday));

		// The stub keeps names for the whole run, so the name is varied by nanoTime.
		String name = "newbie" + System.nanoTime() % 100000;
		type(register, R.id.inp_username, name);
		type(register, R.id.inp_email, name + "@mail.example");
		type(register, R.id.inp_password, "pw1");
		type(register, R.id.inp_confirm_password, "pw1");
		register.findViewById(R.id.btn_join).performClick();
		finished(register);
		assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals(name, Utils.getLoggedUserName(register));

		// Logging out first lets the assertFalse below show that the duplicate name did not log
		// anyone in.
		Utils.logout(register);
		Activity again = AppHost.open(RegisterActivity.class, null);
		type(again, R.id.inp_username, name);
		type(again, R.id.inp_email, "other@mail.example");
		type(again, R.id.inp_password, "pw2");
		type(again, R.id.inp_confirm_password, "pw2");
		again.findViewById(R.id.btn_join).performClick();
		waitForToast("Username is already taken");
		assertFalse(Utils.isLoggedIn(again));
	}

	/** Chooses tab and waits for the view that it shows. */
	static void choose(final HospitalPixActivity main, int tab, final int view) {
		// Selects by index, then waits until the tab's view is shown.
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(view) != null && main.findViewById(view).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void logoutEndsTheTokenOnTheServerFirstThenForgetsTheUser() {
		final UserDao user = AppHost.loginNewUser();
		final HospitalPixActivity main = AppHost.launch();
		choose(main, 5, R.id.btn_logout);
		choose(main, 0, android.R.id.list);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_logout));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Utils.isLoggedIn(main);
			}
		});
		// The old token, sent by another client, is refused, which shows that logout ended it on
		// the server.
		JsonObject refused = AppHost.post("user/profile", "user_id", String.valueOf(user.getId()), "token", user.getToken());
		assertEquals("failed", refused.get("status").getAsString());
		HospitalActivity near = (HospitalActivity) main.getSupportFragmentManager().findFragmentByTag(HospitalActivity.class.getName());
		// logout is read straight from the fragment; it is hidden once no one is logged in.
		assertFalse(near.logout.isVisible());
		choose(main, 5, R.id.btn_login);
		assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());

		// A login from outside the screen shows only after moving to another tab and back.
		UserDao other = AppHost.loginNewUser();
		choose(main, 0, android.R.id.list);
		choose(main, 5, R.id.btn_logout);
		assertEquals(other.getLogin(), shown(main, R.id.tv_username));
		main.findViewById(R.id.btn_logout).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(Utils.isLoggedIn(main));
	}

	@Test
	public void activityTabShowsTheUsersOwnReviewsPagedWithDelete() {
		UserDao user = AppHost.loginNewUser();
		// Hospital 5 is this class's own hospital for reviews.
		for (int i = 1; i <= 22; i++)
			AppHost.review(user, "5", "Visit " + i, "0");
		final HospitalPixActivity main = showTab(4);
		final ListView list = ((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.profile_frag)).getListView();
		// 23 rows means 22 reviews plus one leading row; the newest review sits at position 1, as
		// the checks below show.
		assertEquals(23, CommentTimelineTest.scrollToEnd(list));
		// Refresh reads from the first page again and pages on to the end
		CommentTimelineTest.refresh(main, list);
		assertEquals(23, CommentTimelineTest.scrollToEnd(list));
		assertEquals("@" + user.getLogin(), shown(main, R.id.tv_username));
		assertEquals("Visit 22", ((id.gits.Hospital.Singapore.dao.ReviewDao) list.getItemAtPosition(1)).getComment());
		assertEquals("Visit 1", ((id.gits.Hospital.Singapore.dao.ReviewDao) list.getItemAtPosition(22)).getComment());
		// Back at the top, child 1 is the row of the newest review, "Visit 22".
		list.setSelection(0);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildAt(1) != null;
			}
		});
		list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 22;
			}
		});

		// chosen again after another user logs in, the tab is that user's
		final UserDao other = AppHost.loginNewUser();
		// Moving to tab 5 and then back to tab 4 makes the profile tab load for the new user.
		// Having no reviews, it shows the empty text and only the leading row.
		choose(main, 5, R.id.btn_logout);
		choose(main, 4, R.id.tv_username);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(main, R.id.tv_username).equals("@" + other.getLogin()) && shown(main, R.id.tv_empty).equals("There is no nearby post");
			}
		});
		assertEquals(1, ((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.profile_frag)).getListView().getCount());
	}

	@Test
	public void facebookAndTwitterSignInRunUpToTheirStandIns() {
		AppHost.server();
		LoginActivity login = AppHost.open(LoginActivity.class, null);
		login.findViewById(R.id.button_login_twitter).performClick();
		waitForToast("error Twitter sign-in is not available");
		// Facebook's SDK logs the sign-in's start; it is not to send the log anywhere
		AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
		login.findViewById(R.id.btn_login_fb).performClick();
		// The Facebook button hands control to the SDK's own login screen.
		assertEquals("com.facebook.LoginActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// The callback is called directly with an id linked to no user, which sends the app to
		// registration with the Facebook part hidden.
		login.onLoginFbComplete("unlinked" + System.nanoTime(), "fb-token");
		Activity register = AppHost.next(login);
		assertTrue(register instanceof RegisterActivity);
		assertEquals(View.GONE, register.findViewById(R.id.fb_layout).getVisibility());
	}
}
