package id.gits.Hospital.Singapore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * The host's part for tests: the stub server, started once per run, a GPS fix, and the app opened
 * from SplashActivity as a user opens it.
 */
public class AppHost {

	/** Central Singapore. */
	public static final double LAT = 1.2900, LNG = 103.8500;

	private static StubServer server;

	public static StubServer server() {
		if (server == null) {
			try {
				server = new StubServer(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("hospital.api", server.root());
			System.setProperty("hospital.staticmap", server.staticMapRoot());
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** GPS on with a fix at lat, lng; null turns every provider off. */
	public static void setFix(Double lat, Double lng) {
		LocationManager manager = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		if (lat != null) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
	}

	/** Opens the app at SplashActivity with a fix in central Singapore; gives the main screen. */
	public static HospitalPixActivity launch() {
		server();
		setFix(LAT, LNG);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return (HospitalPixActivity) next(splash);
	}

	/** Waits for the activity that from starts next and opens it as the system would. */
	public static Activity next(final Activity from) {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
			return Robolectric.buildActivity(type, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, as the app's threads post to it, until condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					fail("timed out");
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
