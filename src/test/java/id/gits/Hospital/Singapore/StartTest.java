/*
 * Checks how the app starts: with a position, the main screen with six tabs and a nearest-first
 * list; without one, the place search that sets the position. nearList and text are shared
 * helpers: the first waits for a filled list, the second reads a row's text view.
 */
package id.gits.Hospital.Singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import id.gits.Hospital.Singapore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static ListView nearList(final Activity main) {
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list fills asynchronously, so it is returned only once its adapter has a
				// row.
				return list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void splashWithGpsFixOpensMainScreenWithNearestHospitalsFirst() {
		HospitalPixActivity main = AppHost.launch();
		ActionBar bar = main.getSupportActionBar();
		assertEquals(6, bar.getTabCount());
		assertEquals("Near", bar.getTabAt(0).getText());
		assertEquals("More", bar.getTabAt(5).getText());

		ListView list = nearList(main);
		float previous = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			String distance = text(list.getChildAt(i), R.id.resto_distance);
			assertTrue(distance, distance.endsWith(" km"));
			// A distance reads like "1.1 km"; with previous starting at 0, each row must be no
			// nearer than the one above.
			float km = Float.parseFloat(distance.replace(" km", ""));
			assertTrue(km >= previous);
			previous = km;
		}
		assertEquals("Marina Bay Medical Centre", text(list.getChildAt(0), R.id.resto_name));
	}

	@Test
	public void withoutPositionThePlaceTypedBecomesThePosition() {
		AppHost.server();
		// Without a fix the splash screen opens SearchLocationActivity instead of the main screen.
		AppHost.setFix(null, null);
		Activity splash = AppHost.open(SplashActivity.class, null);
		final Activity search = AppHost.next(splash);
		assertTrue(search instanceof SearchLocationActivity);

		((EditText) search.findViewById(R.id.inp_keyword)).setText("Atlantis");
		search.findViewById(R.id.btn_search).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("Location not found: Atlantis", ShadowToast.getTextOfLatestToast());
		// ShadowPlaces has no Atlantis, so no position is stored and the latitude stays null.
		assertEquals(null, Utils.getMyLatitude(search));

		((EditText) search.findViewById(R.id.inp_keyword)).setText("tampines");
		search.findViewById(R.id.btn_search).performClick();
		Activity main = AppHost.next(search);
		assertTrue(main instanceof HospitalPixActivity);
		// The latitude is kept as text: Tampines' 1.3540 reads "1.354".
		assertEquals("1.354", Utils.getMyLatitude(main));
		assertEquals("Tampines Community Hospital", text(nearList(main).getChildAt(0), R.id.resto_name));
	}
}
