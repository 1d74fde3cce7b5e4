package id.gits.Hospital.Singapore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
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
		if (lat != null)
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
	}

	public static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Opens the app at SplashActivity with a fix in central Singapore; gives the main screen. */
	public static HospitalPixActivity launch() {
		return launch(LAT, LNG);
	}

	public static HospitalPixActivity launch(double lat, double lng) {
		server();
		setFix(lat, lng);
		return (HospitalPixActivity) next(open(SplashActivity.class, null));
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Opens an activity of type with intent as the system would. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** activity finished with a result, which goes back to caller as the system hands it. */
	public static void deliver(Activity caller, Activity activity) {
		shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	/** Runs the service the app started with every start it asked for, as the system would; activities bind to it. */
	public static PhotoUploadService runService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		PhotoUploadService service = Robolectric.buildService(PhotoUploadService.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		for (int id = 1; intent != null; intent = shadowOf(app()).getNextStartedService())
			service.onStartCommand(intent, 0, id++);
		return service;
	}

	/** The user comes back to activity from the screen above it. */
	public static void resume(Activity activity) {
		controllers.get(activity).pause().resume();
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
			return open(type, started[0]);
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

	/** Sends a form to the stub as another client would; gives the answer's result. */
	public static JsonObject post(String path, String... pairs) {
		JsonObject answer = send(path, null, pairs);
		return answer.has("result") ? answer.getAsJsonObject("result") : answer;
	}

	/** Asks the stub as another client would; gives the answer's result list. */
	public static JsonArray get(String path, String... pairs) {
		return send(path, "?", pairs).getAsJsonArray("result");
	}

	private static JsonObject send(String path, String query, String... pairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2)
				form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			URL url = new URL(server().root() + path + (query == null ? "" : query + form));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (query == null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), JsonObject.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int users;

	/** Registers a new user on the stub and logs the app in as that user. */
	public static UserDao loginNewUser() {
		String name = "user" + (++users) + System.nanoTime() % 100000;
		JsonObject user = post("user/register", "username", name, "password", "secret", "email", name + "@mail.example",
				"realname", "Real " + name, "sex", "1");
		UserDao dao = new Gson().fromJson(user, UserDao.class);
		Utils.login(app(), dao);
		return dao;
	}

	/**
	 * A review by user on hospital, posted as another client would. Each test class reviews its own
	 * hospitals, as the stub lives for the whole run: 2 and 4 Near, 3 detail, 5 Activity tab, 8 and
	 * 12 timeline and comments, 9 post.
	 */
	public static JsonObject review(UserDao user, String hospitalId, String comment, String parent) {
		return post("review/add", "hospital_id", hospitalId, "comment", comment, "user_id", String.valueOf(user.getId()),
				"token", user.getToken(), "parent", parent, "rating", "4");
	}
}
