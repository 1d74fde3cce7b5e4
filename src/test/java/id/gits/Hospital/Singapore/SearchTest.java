/*
 * Covers hospital search: the system's search intent opening SearchableActivity, searches typed
 * into the keyword box and sent with Enter, and the same box in HospitalPickActivity. search
 * builds the ACTION_SEARCH intent the system would deliver, and results waits until the list both
 * holds and lays out the expected rows before any row is read. With the isPick flag in the app
 * data, choosing a result returns the hospital to the post screen instead of opening its detail.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import id.gits.Hospital.Singapore.dao.HospitalDao;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The search the system hands to SearchableActivity for the tabs' search. */
	static Activity search(String query, Bundle appData) {
		// The extras are the ones the system sets on a search intent; Bundle.EMPTY means no pick
		// mode.
		Intent intent = new Intent(AppHost.app(), SearchableActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData);
		return AppHost.open(SearchableActivity.class, intent);
	}

	static ListView results(Activity activity, final int count) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both counts must match, because getChildAt reads only rows that are laid out,
				// and the adapter can fill before the list lays them out.
				return list.getAdapter().getCount() == count && list.getChildCount() == count;
			}
		});
		return list;
	}

	@Test
	public void tabsSearchListsMatchesNearestFirstAndOpensTheDetail() {
		HospitalPixActivity main = AppHost.launch();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_search));
		// The upper-case query matches the same three clinics as "clinic" in the next test, and
		// the keyword box shows the query as given.
		Activity search = search("CLINIC", Bundle.EMPTY);
		assertEquals("CLINIC", ((EditText) search.findViewById(R.id.inp_keyword)).getText().toString());
		ListView list = results(search, 3);
		// Results come nearest first from the start position.
		assertEquals("Orchard Family Clinic", text(list.getChildAt(0), R.id.resto_name));
		assertEquals("Sentosa Island Clinic", text(list.getChildAt(1), R.id.resto_name));
		assertEquals("Queenstown Children's Clinic", text(list.getChildAt(2), R.id.resto_name));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Sentosa Island Clinic", new Gson().fromJson(detail.getStringExtra("restaurant"), HospitalDao.class).getName());
	}

	@Test
	public void keywordBoxSearchesOnEnterAndSaysWhenNothingMatches() {
		AppHost.launch();
		final Activity search = search("clinic", Bundle.EMPTY);
		results(search, 3);
		EditText keyword = (EditText) search.findViewById(R.id.inp_keyword);
		keyword.setText("ang mo kio");
		// A key-up Enter alone runs the search.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("Ang Mo Kio Eye Centre", text(results(search, 1).getChildAt(0), R.id.resto_name));

		keyword.setText("atlantis");
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) search.findViewById(R.id.tv_empty)).getText().equals("There is no Hospital");
			}
		});
		assertEquals(0, ((ListView) search.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void pickListPagesAgainWhenRefreshedAfterASearch() {
		AppHost.launch();
		Activity pick = AppHost.open(HospitalPickActivity.class, null);
		final ListView list = StartTest.nearList(pick);
		EditText keyword = (EditText) pick.findViewById(R.id.inp_keyword);
		keyword.setText("clinic");
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		results(pick, 3);
		// Refresh drops the search results and pages the near list again.
		assertTrue(shadowOf(pick).clickMenuItem(R.id.menu_refresh));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll selects the last row, so paging keeps being asked for until the list
				// passes the 10 rows of one page.
				list.setSelection(list.getCount() - 1);
				return list.getCount() > 10;
			}
		});
		NearTest.distinct(list, 15);
	}

	@Test
	public void inPickModeTheResultGoesBackToThePostScreen() {
		AppHost.launch();
		AppHost.loginNewUser();
		Bundle appData = new Bundle();
		appData.putBoolean("isPick", true);
		Activity search = search("woodlands", appData);
		ListView list = results(search, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent post = shadowOf(search).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		// Only the CLEAR_TOP bit is compared. In pick mode the hospital goes back as JSON under
		// "resto", where the detail gets "restaurant", and the search screen finishes.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, post.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertEquals("Woodlands Health Campus", new Gson().fromJson(post.getStringExtra("resto"), HospitalDao.class).getName());
		assertTrue(search.isFinishing());
	}
}
