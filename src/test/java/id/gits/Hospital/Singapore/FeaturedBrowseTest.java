/*
 * Covers the Featured and Browse tabs of the main screen. showTab opens the app, waits for the
 * Near list, selects a tab and waits until the fragment tagged with that tab's class name exists.
 * The Featured tests check how tiles are laid out in wide tiles and rows of two, including a
 * direct call of the fragment's result listener. The Browse tests read the city list through its
 * VerticalListAdapter, page a city's row to its end, and change or take down the stub server
 * between two loads to check what the list then holds.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.StartTest.nearList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.view.FeaturedTextView;
import id.gits.Hospital.Singapore.view.FeaturedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FeaturedBrowseTest {

	/**
	 * Indexed by navigation position: setSelectedNavigationItem(i) is expected to add the fragment
	 * tagged TABS[i].getName().
	 */
	static final Class<?>[] TABS = { HospitalActivity.class, FeaturedActivity.class, BrowseFragment.class,
			TimelineActivity.class, ProfileActivity.class, MoreFragment.class };

	/** Opens the app and chooses tab. */
	static HospitalPixActivity showTab(final int tab) {
		final HospitalPixActivity main = AppHost.launch();
		nearList(main);
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag(TABS[tab].getName()) != null;
			}
		});
		return main;
	}

	static HospitalDao hospital(String id, String name) {
		// Just the fields a tile needs, with an empty image.
		return new Gson().fromJson("{id:'" + id + "',name:'" + name + "',address:'Somewhere',image:''}", HospitalDao.class);
	}

	@Test
	public void featuredTabShowsWideTilesThenAGridOfTwoAndOpensTheDetail() {
		final HospitalPixActivity main = showTab(1);
		final LinearLayout featured1 = (LinearLayout) main.findViewById(R.id.layout_featured_1);
		final LinearLayout featured2 = (LinearLayout) main.findViewById(R.id.layout_featured_2);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return featured2.getChildCount() > 0;
			}
		});
		// Three wide tiles come first, in server order, led by Marina Bay.
		assertEquals(3, featured1.getChildCount());
		assertEquals("Marina Bay Medical Centre", ((HospitalDao) featured1.getChildAt(0).getTag()).getName());
		assertTrue(featured1.getChildAt(0) instanceof FeaturedView);
		assertEquals(5, featured2.getChildCount());
		int pictures = 0, texts = 0;
		for (int i = 0; i < 5; i++) {
			ViewGroup row = (ViewGroup) featured2.getChildAt(i);
			assertEquals(2, row.getChildCount());
			for (int j = 0; j < 2; j++) {
				pictures += row.getChildAt(j) instanceof FeaturedView ? 1 : 0;
				texts += row.getChildAt(j) instanceof FeaturedTextView ? 1 : 0;
			}
		}
		// Each of the ten grid cells is either a picture tile or a text tile, and both kinds
		// occur.
		assertTrue(pictures > 0 && texts > 0 && pictures + texts == 10);

		featured1.getChildAt(1).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals("Novena Heart Institute", new Gson().fromJson(detail.getStringExtra("restaurant"), HospitalDao.class).getName());

		// Emptying the rows first makes the wait below prove that refresh rebuilt them rather than
		// finding the old ones.
		featured2.removeAllViews();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return featured2.getChildCount() == 5;
			}
		});
	}

	@Test
	public void anOddLastFeaturedTileGetsARowOfItsOwn() {
		HospitalPixActivity main = showTab(1);
		FeaturedFragment featured = (FeaturedFragment) main.getSupportFragmentManager().findFragmentById(R.id.featured_frag);
		LinearLayout featured2 = (LinearLayout) main.findViewById(R.id.layout_featured_2);
		// Calls the listener directly with no wide tiles and three grid hospitals, so pairing
		// gives [One, Two] then [Three].
		featured.apiResultListener.onApiResultOk(new ArrayList<HospitalDao>(),
				Arrays.asList(hospital("1", "One"), hospital("2", "Two"), hospital("3", "Three")));
		assertEquals(2, featured2.getChildCount());
		ViewGroup last = (ViewGroup) featured2.getChildAt(1);
		assertEquals(1, last.getChildCount());
		assertEquals("Three", ((HospitalDao) last.getChildAt(0).getTag()).getName());
	}

	static VerticalListAdapter browse(final HospitalPixActivity main) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				BrowseListFragment list = (BrowseListFragment) main.getSupportFragmentManager().findFragmentById(R.id.BrowsePerRegionList);
				// The fragment and its adapter appear at different times, so both are checked
				// before the adapter is read.
				return list != null && list.getListAdapter() != null;
			}
		});
		return (VerticalListAdapter) ((BrowseListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.BrowsePerRegionList)).getListAdapter();
	}

	static List<String> names(List<HospitalDao> hospitals) {
		List<String> names = new ArrayList<String>();
		for (HospitalDao hospital : hospitals)
			names.add(hospital.getName());
		return names;
	}

	@Test
	public void browseTabListsEachCitysHospitalsAndOpensTheDetailWithoutDistance() {
		HospitalPixActivity main = showTab(2);
		VerticalListAdapter cities = browse(main);
		assertEquals(3, cities.getCount());
		// Cities keep server order; index 1 is Johor Bahru.
		assertEquals("Johor Bahru", cities.ListTitle.get(1).getNamaKota());
		assertEquals(Arrays.asList("Johor Bahru Specialist Hospital", "Skudai Medical Centre"), names(cities.data.get(1)));
		// Singapore's row starts with one page of ten hospitals.
		assertEquals(10, cities.data.get(0).size());

		ListView list = ((BrowseListFragment) main.getSupportFragmentManager().findFragmentById(R.id.BrowsePerRegionList)).getListView();
		AdapterView<?> johor = (AdapterView<?>) list.getChildAt(1).findViewById(R.id.RegionList);
		// Position 1 in the Johor row is its second hospital, Skudai.
		johor.performItemClick(johor.getChildAt(0), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		// Opened from Browse, the detail is told not to show a distance.
		assertFalse(detail.getBooleanExtra("showDistance", true));
		assertEquals("Skudai Medical Centre", new Gson().fromJson(detail.getStringExtra("restaurant"), HospitalDao.class).getName());

		// Singapore's row reads its next hospitals as it is scrolled to its end
		final AdapterView<?> singapore = (AdapterView<?>) list.getChildAt(0).findViewById(R.id.RegionList);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				singapore.setSelection(singapore.getCount() - 1);
				// Position 11 can only be selected once the second page has arrived, giving twelve
				// items.
				return singapore.getSelectedItemPosition() == 11;
			}
		});
		// A TreeSet sorts and removes duplicates, so equality with it proves the names are both in
		// order and distinct.
		List<String> all = names(cities.data.get(0)), sorted = new ArrayList<String>(new TreeSet<String>(all));
		assertEquals(12, all.size());
		assertEquals(sorted, all);
		singapore.performItemClick(singapore.getSelectedView(), 11, 11);
		detail = shadowOf(main).getNextStartedActivity();
		assertEquals("Woodlands Health Campus", new Gson().fromJson(detail.getStringExtra("restaurant"), HospitalDao.class).getName());
	}

	@Test
	public void browseShowsNoCitiesWhenTheServerCannotBeReached() {
		HospitalPixActivity main = AppHost.launch();
		nearList(main);
		// With the server unreachable, the city list ends up empty rather than failing.
		AppHost.server().offline = true;
		try {
			main.getSupportActionBar().setSelectedNavigationItem(2);
			assertEquals(0, browse(main).getCount());
		} finally {
			// Reset in finally so the offline flag does not stay set when the assertion fails.
			AppHost.server().offline = false;
		}
	}

	@Test
	public void browseKeepsHospitalsChangedOnTheServerAndDropsRemovedOnes() {
		StubServer server = AppHost.server();
		// The first browse loads the list before the changes below, so the second load shows
		// whether those changes reach it.
		browse(showTab(2));
		UserDao user = AppHost.loginNewUser();
		JsonObject added = AppHost.post("hospital/add", "name", "Alpha Day Surgery", "address", "5 Alpha Road", "lat", "1.30",
				"lng", "103.86", "user_id", String.valueOf(user.getId()), "token", user.getToken(), "facility", "");
		// Marked inactive with a fresh modify_time, so this hospital counts as removed after the
		// first load.
		JsonObject removed = server.hospital("10");
		removed.addProperty("is_active", -1);
		removed.addProperty("modify_time", StubServer.now());
		try {
			List<String> singapore = names(browse(showTab(2)).data.get(0));
			assertEquals("Alpha Day Surgery", singapore.get(0));
			assertFalse(singapore.contains("Ang Mo Kio Eye Centre"));
			// The added hospital sorts first and the removed one is gone, leaving one full page of
			// ten.
			assertEquals(10, singapore.size());
		} finally {
			// The server changes are undone so other tests see its usual hospitals.
			removed.addProperty("is_active", 1);
			server.hospital(added.get("id").getAsString()).addProperty("is_active", -1);
		}
	}
}
