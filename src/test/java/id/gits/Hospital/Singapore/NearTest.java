/*
 * Exercises the Near tab of the main screen, launched through AppHost against its stub server and
 * fixed position. Tests read rows of the list that StartTest.nearList returns, then act on it:
 * clicking a row, selecting the last row to load the next page, sending orientation events to the
 * compass needles, and refreshing after AppHost.setFix moves the position. Each check on loaded
 * data waits through AppHost.waitFor, since the list fills asynchronously.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.StartTest.nearList;
import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.UserDao;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NearTest {

	@Test
	public void nearRowsShowHospitalsAndOpenTheDetail() {
		// A new user posts three reviews before launch, so the rows' review counts below already
		// include them.
		UserDao user = AppHost.loginNewUser();
		AppHost.review(user, "2", "Friendly doctors", "0");
		AppHost.review(user, "2", "Short waiting", "0");
		AppHost.review(user, "4", "Clean", "0");
		final HospitalPixActivity main = AppHost.launch();
		final ListView list = nearList(main);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.tv_address)).getText().length() > 0;
			}
		});
		// The header joins the two address lines ShadowPlaces gives for the start position,
		// "Raffles Place" and "Singapore".
		assertEquals("Near Raffles Place, Singapore", ((TextView) main.findViewById(R.id.tv_address)).getText().toString());

		// Rows are read by position, so these names rely on the nearest-first order.
		View marina = list.getChildAt(0), tanjong = list.getChildAt(1), orchard = list.getChildAt(2);
		assertEquals("8 Raffles Quay, Singapore 048583", text(marina, R.id.resto_address));
		assertEquals("1.1 km", text(marina, R.id.resto_distance));
		assertEquals(View.GONE, marina.findViewById(R.id.resto_review_count).getVisibility());
		assertEquals(View.VISIBLE, marina.findViewById(R.id.resto_image).getVisibility());
		assertEquals("1 review", text(tanjong, R.id.resto_review_count));
		assertEquals(View.GONE, tanjong.findViewById(R.id.resto_image).getVisibility());
		assertEquals("2 reviews", text(orchard, R.id.resto_review_count));

		list.performItemClick(orchard, 2, 2);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Orchard Family Clinic", new Gson().fromJson(detail.getStringExtra("restaurant"), HospitalDao.class).getName());
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPageOnce() {
		final ListView list = nearList(AppHost.launch());
		// The first page holds 10 hospitals; selecting the last, index 9, loads the second page,
		// giving 15.
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 15;
			}
		});
		// Exactly 15 distinct names show the second page was appended once; a page added twice
		// would repeat names.
		distinct(list, 15);
		// the third page is empty, so the list stays as it is
		list.setSelection(14);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) list.getEmptyView().findViewById(R.id.tv_empty)).getText().equals("There is no Hospital");
			}
		});
		assertEquals(15, list.getAdapter().getCount());
	}

	/** Where a needle points, in degrees clockwise from up: its tip lies across the bitmap's centre from the middle of its colour. */
	static double pointing(ImageView needle) {
		Bitmap bitmap = ((BitmapDrawable) needle.getDrawable()).getBitmap();
		double x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < bitmap.getWidth(); i++)
			for (int j = 0; j < bitmap.getHeight(); j++)
				if (Color.alpha(bitmap.getPixel(i, j)) > 128) {
					x += i;
					y += j;
					count++;
				}
		// The atan2 arguments are the offset from the opaque pixels' centroid to the centre, with
		// y flipped so up is positive: in a 100 by 100 bitmap a centroid at (50, 70) gives
		// atan2(0, 20), 0 degrees, pointing up, and one at (30, 50) gives atan2(20, 0), 90
		// degrees. Adding 360 before the remainder maps -47 to 313. With no pixel above alpha 128,
		// count is 0 and the result is NaN.
		return (Math.toDegrees(Math.atan2(bitmap.getWidth() / 2.0 - x / count, y / count - bitmap.getHeight() / 2.0)) + 360) % 360;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compassNeedlesTurnWithTheOrientationSensor() {
		SensorManager sensors = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the launch, so it already exists when the main screen starts.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		ListView list = nearList(AppHost.launch());
		ImageView first = (ImageView) list.getChildAt(0).findViewById(R.id.resto_compass);
		ImageView last = (ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.resto_compass);
		// The old drawables are kept to show that the event gave both the first and the last row a
		// new needle drawable.
		Object firstNeedle = first.getDrawable(), lastNeedle = last.getDrawable();
		// facing north; Orchard Family Clinic lies north-west of Raffles Place, at a bearing of about 313
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 0, 0 }).build());
		assertNotSame(firstNeedle, first.getDrawable());
		assertNotSame(lastNeedle, last.getDrawable());
		assertEquals("Orchard Family Clinic", text(list.getChildAt(2), R.id.resto_name));
		// A delta of 10 accepts a bearing from 303 to 323 degrees.
		assertEquals(313, pointing((ImageView) list.getChildAt(2).findViewById(R.id.resto_compass)), 10);
	}

	static void distinct(ListView list, int count) {
		// A repeated name leaves the set smaller than the adapter: 15 rows with one name twice
		// give a set of 14 and fail.
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((HospitalDao) list.getAdapter().getItem(i)).getName());
		assertEquals(count, list.getAdapter().getCount());
		assertEquals(count, names.size());
	}

	@Test
	public void refreshFindsThePositionAgainAndReloadsFromTheFirstPage() {
		HospitalPixActivity main = AppHost.launch();
		final ListView list = nearList(main);
		// The fix moves to Jurong East's coordinates in ShadowPlaces before the refresh, which
		// looks the position up again.
		AppHost.setFix(1.3330, 103.7420);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(list.getChildAt(0), R.id.resto_name).equals("Jurong West General Hospital");
			}
		});
		// The list is back at its top and holds only the first page's 10 hospitals, not the pages
		// loaded for the old position.
		assertEquals(0, list.getFirstVisiblePosition());
		distinct(list, 10);
		list.setSelection(9);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 10;
			}
		});
		distinct(list, 15);
	}
}
