/*
 * Drives the comment screen and the Timeline tab against the stub server through AppHost: reviews
 * and replies are posted first, then the rows, intents and deletes on screen are checked. The
 * static helpers rows, scrollToEnd, refresh and delete are shared waits and actions, each handing
 * AppHost.waitFor a condition on a ListView. The first test follows a review's replies from the
 * detail screen, through a login, to posting and deleting a reply. The second pages the Timeline
 * list of nearby reviews, refreshes it and deletes the user's own review.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.AccountTest.type;
import static id.gits.Hospital.Singapore.AccountTest.waitForToast;
import static id.gits.Hospital.Singapore.DetailTest.clicked;
import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommentTimelineTest {

	/**
	 * Waits for exactly count items, not at least count, and returns the list so callers can read
	 * its rows; the activity must hold a list with android.R.id.list.
	 */
	static ListView rows(Activity activity, final int count) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count;
			}
		});
		return list;
	}

	/** Scrolls list to its end until a page comes back empty; gives its rows then, each review once. */
	static int scrollToEnd(final ListView list) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The selection moves to the last item on every check, so each pass scrolls again
				// while pages keep arriving.
				list.setSelection(list.getCount() - 1);
				return ((TextView) list.getEmptyView().findViewById(R.id.tv_empty)).getText().equals("There is no nearby post");
			}
		});
		// Items that are not ReviewDao are skipped, and a repeated id fails the add, so a page
		// read twice fails here; the returned count still includes those other items.
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof ReviewDao)
				assertTrue(ids.add(((ReviewDao) list.getItemAtPosition(i)).getId()));
		return list.getCount();
	}

	/** Chooses Refresh and waits for its first call. */
	static void refresh(Activity main, final ListView list) {
		// clickMenuItem returns false when no item with this id handles the click, so the
		// assertion fails if Refresh is absent.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) list.getEmptyView().findViewById(R.id.tv_empty)).getText().equals("Loading");
			}
		});
	}

	/**
	 * Confirms through the latest AlertDialog, so the delete button must open its dialog before
	 * the positive button is pressed.
	 */
	static void delete(View row) {
		row.findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void commentsShowTheReviewFirstAndPostingOneClosesTheScreen() {
		UserDao other = AppHost.loginNewUser();
		// A top-level review passes "0" as its last argument; the reply below passes this review's
		// id instead.
		JsonObject review = AppHost.review(other, "12", "Kind nurses", "0");
		AppHost.review(other, "12", "And quick", review.get("id").getAsString());
		// Logged out, so the first post below must lead to the login screen.
		Utils.logout(AppHost.app());
		HospitalDetailActivity detail = DetailTest.open(DetailTest.MARINA.replace("id:'1'", "id:'12'"));
		((ViewGroup) detail.findViewById(R.id.layout_review_content)).getChildAt(0).findViewById(R.id.btn_comment).performClick();
		Activity comments = AppHost.next(detail);
		ListView list = rows(comments, 2);
		assertEquals("Kind nurses", text(list.getChildAt(0), R.id.stream_comment));
		assertEquals("And quick", text(list.getChildAt(1), R.id.stream_comment));
		// The title pairs the reviewer's login with the name the server holds for id 12, not the
		// Marina name in the json.
		assertEquals(other.getLogin() + " @ Queenstown Children's Clinic", comments.getTitle().toString());

		comments.findViewById(R.id.btn_post).performClick();
		// The comment screen stays open while LoginActivity starts, so the same activity is used
		// after the login below.
		assertEquals(LoginActivity.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
		UserDao me = AppHost.loginNewUser();
		type(comments, R.id.inp_comment, "  ");
		comments.findViewById(R.id.btn_post).performClick();
		waitForToast("Please input comment");
		type(comments, R.id.inp_comment, "Thank you");
		comments.findViewById(R.id.btn_post).performClick();
		// A valid post finishes the screen; it is reopened with its own intent to show the new
		// row.
		AccountTest.finished(comments);

		comments = AppHost.open(CommentListActivity.class, comments.getIntent());
		list = rows(comments, 3);
		// comments come newest first
		assertEquals("@" + me.getLogin(), text(list.getChildAt(1), R.id.stream_user));
		// Row 2 is the other user's older reply, so it has no delete button.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.btn_delete).getVisibility());
		delete(list.getChildAt(1));
		rows(comments, 2);
		assertEquals(1, AppHost.get("review/list", "hospital_id", "12", "parent", review.get("id").getAsString()).size());
	}

	@Test
	public void timelineListsNearbyReviewsPagedWithActionsAndDeletesOwnOnes() {
		UserDao other = AppHost.loginNewUser();
		// These 21 reviews plus the one below give 22 at this hospital, more than two pages of
		// ten.
		for (int i = 1; i <= 21; i++)
			AppHost.review(other, "8", "Flight check " + i, "0");
		UserDao me = AppHost.loginNewUser();
		AppHost.review(me, "8", "Fast at the airport", "0");
		HospitalPixActivity main = AppHost.launch(1.3590, 103.9890);
		main.getSupportActionBar().setSelectedNavigationItem(3);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		final TimelineListFragment timeline = (TimelineListFragment) main.getSupportFragmentManager().findFragmentById(R.id.stream_list_frag);
		final ListView list = timeline.getListView();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the first page of ten and for drawn rows, since getChildAt reads drawn
				// rows only.
				return list.getCount() == 10 && list.getChildCount() > 0;
			}
		});
		View mine = list.getChildAt(0);
		assertEquals("Changi Airport Medical Point", text(mine, R.id.stream_resto));
		assertEquals("@" + me.getLogin(), text(mine, R.id.stream_user));
		assertEquals("Fast at the airport", text(mine, R.id.stream_comment));
		assertEquals("0.0 km", text(mine, R.id.stream_distance));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_delete).getVisibility());
		assertTrue(clicked(mine, R.id.btn_share_review, main).getStringExtra(Intent.EXTRA_TEXT).contains("Fast at the airport"));
		assertEquals("report@support.example", clicked(mine, R.id.btn_report_review, main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(CommentListActivity.class.getName(), clicked(mine, R.id.btn_comment, main).getComponent().getClassName());

		// Other tests may add reviews on the stub server, so only a lower bound is checked; more
		// than 20 means at least three pages were read.
		final int all = scrollToEnd(list);
		assertTrue(all > 20);
		// Refresh reads from the first page again and pages on to the end
		refresh(main, list);
		// Together with the id check in scrollToEnd, an equal count shows that the refreshed list
		// replaced the old rows rather than adding to them.
		assertEquals(all, scrollToEnd(list));

		// getChildAt counts from the first visible row, so the list goes back to the top before
		// row 0 is taken as item 0.
		list.setSelection(0);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFirstVisiblePosition() == 0;
			}
		});
		delete(list.getChildAt(0));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == all - 1;
			}
		});
		// The newest remaining review moves to the top once the user's own one is gone.
		assertFalse("Fast at the airport".equals(((ReviewDao) list.getItemAtPosition(0)).getComment()));
	}
}
