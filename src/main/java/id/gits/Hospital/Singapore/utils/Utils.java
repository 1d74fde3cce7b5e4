/*
 * Helpers kept as static methods over the app's default shared preferences: the logged-in user,
 * the last known position, picture URLs under Constants.API_URL, and a few small view and text
 * helpers. A user counts as logged in while a token is stored; login writes every user key in one
 * commit and logout removes exactly those keys, leaving the stored position in place.
 * startGetLocation answers at once from a stored fix of GPS or network. Failing that, it waits on
 * the main looper for one update from the first enabled provider, with a timeout.
 */
package id.gits.Hospital.Singapore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.dao.UserDao;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

	private static final String PREF_USER_ID = "user_id";
	private static final String PREF_TOKEN = "user_token";
	private static final String PREF_USERNAME = "user_login";
	private static final String PREF_FULLNAME = "user_realname";
	private static final String PREF_FB_CONNECT = "user_fb_connect";
	private static final String PREF_TW_CONNECT = "user_tw_connect";
	private static final String PREF_LATITUDE = "my_latitude";
	private static final String PREF_LONGITUDE = "my_longitude";
	private static final String PREF_ALTITUDE = "my_altitude";
	/** How long startGetLocation waits for a first fix before it reports none. */
	private static final long LOCATION_TIMEOUT = 20000;

	/**
	 * Every helper goes through the package's default preferences, so any Context of the app reads
	 * and writes the same values.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	// ================================================ logged user

	public static boolean isLoggedIn(Context ctx) {
		// Only the token key is checked. login never stores a null token, so a present key means a
		// real token.
		return prefs(ctx).contains(PREF_TOKEN);
	}

	/**
	 * Stores the user and its token; returns whether it was stored.
	 */
	public static boolean login(Context ctx, UserDao user) {
		// With no user or no token nothing is written and false comes back, so any earlier login
		// stays as it was.
		if (user == null || user.getToken() == null)
			return false;
		// All keys go in one edit and commit, whose result is returned. The connect flags are true
		// only for the value 1, so 0 or 2 store false. The id is stored as text, so
		// getLoggedUserId gives "42" for id 42.
		return prefs(ctx).edit().putString(PREF_USER_ID, String.valueOf(user.getId()))
				.putString(PREF_TOKEN, user.getToken()).putString(PREF_USERNAME, user.getLogin())
				.putString(PREF_FULLNAME, user.getRealname())
				.putBoolean(PREF_FB_CONNECT, user.getIs_fb_connect() == 1)
				.putBoolean(PREF_TW_CONNECT, user.getIs_tw_connect() == 1).commit();
	}

	public static void logout(Context ctx) {
		// Only the user keys go; the position keys and other preferences stay.
		prefs(ctx).edit().remove(PREF_USER_ID).remove(PREF_TOKEN).remove(PREF_USERNAME)
				.remove(PREF_FULLNAME).remove(PREF_FB_CONNECT).remove(PREF_TW_CONNECT).commit();
	}

	public static String getLoggedUserId(Context ctx) {
		return prefs(ctx).getString(PREF_USER_ID, null);
	}

	public static String getLoggedToken(Context ctx) {
		return prefs(ctx).getString(PREF_TOKEN, null);
	}

	public static String getLoggedUserName(Context ctx) {
		return prefs(ctx).getString(PREF_USERNAME, "");
	}

	public static String getLoggedFullName(Context ctx) {
		return prefs(ctx).getString(PREF_FULLNAME, "");
	}

	public static boolean isFbConnect(Context ctx) {
		return prefs(ctx).getBoolean(PREF_FB_CONNECT, false);
	}

	public static void setFbConnect(Context ctx, boolean isConnect) {
		prefs(ctx).edit().putBoolean(PREF_FB_CONNECT, isConnect).commit();
	}

	public static boolean isTwConnect(Context ctx) {
		return prefs(ctx).getBoolean(PREF_TW_CONNECT, false);
	}

	public static void setTwConnect(Context ctx, boolean isConnect) {
		prefs(ctx).edit().putBoolean(PREF_TW_CONNECT, isConnect).commit();
	}

	// ================================================ position

	/**
	 * Finds the position: the last fix of an enabled provider, else one update from it. The
	 * position is stored and handed to the listener; null when no provider is enabled or no fix
	 * came in time.
	 */
	public static void startGetLocation(final Activity activity, final LocationResultListener listener) {
		final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		String enabled = null;
		// GPS is asked before network, and the first provider with a stored fix wins. For example,
		// GPS on without a fix and network on with one gives network's fix at once. enabled keeps
		// the first enabled provider, which is GPS when GPS is on, for the update request below.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!manager.isProviderEnabled(provider))
				continue;
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				saveMyLocation(activity, last);
				listener.onGotLocation(last);
				return;
			}
			if (enabled == null)
				enabled = provider;
		}
		// Neither provider is on, so the listener is told null before this method returns.
		if (enabled == null) {
			listener.onGotLocation(null);
			return;
		}
		// The timeout and the update both run on the main looper, so they cannot run at the same
		// time and each can cancel the other.
		final Handler handler = new Handler(Looper.getMainLooper());
		final LocationListener update = new LocationListener() {
			public void onLocationChanged(Location location) {
				// This drops the pending timeout, so the listener is not told null after it has a
				// fix.
				handler.removeCallbacksAndMessages(null);
				manager.removeUpdates(this);
				saveMyLocation(activity, location);
				listener.onGotLocation(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		// A minimum time and distance of 0 mean the first update of any kind arrives.
		manager.requestLocationUpdates(enabled, 0, 0, update, Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				// Updates stop here so that a late fix cannot reach the listener after it has been
				// told null. Nothing is stored on timeout.
				manager.removeUpdates(update);
				listener.onGotLocation(null);
			}
		}, LOCATION_TIMEOUT);
	}

	public static void saveMyLocation(Context ctx, Location location) {
		// Coordinates are stored as text. Latitude and longitude have no default, so a null
		// latitude means no position was ever stored, while altitude defaults to "0".
		prefs(ctx).edit().putString(PREF_LATITUDE, String.valueOf(location.getLatitude()))
				.putString(PREF_LONGITUDE, String.valueOf(location.getLongitude()))
				.putString(PREF_ALTITUDE, String.valueOf(location.getAltitude())).commit();
	}

	public static String getMyLatitude(Context ctx) {
		return prefs(ctx).getString(PREF_LATITUDE, null);
	}

	public static String getMyLongitude(Context ctx) {
		return prefs(ctx).getString(PREF_LONGITUDE, null);
	}

	public static String getMyAltitude(Context ctx) {
		return prefs(ctx).getString(PREF_ALTITUDE, "0");
	}

	/** Kilometres with one decimal, e.g. 1.25 gives "1.3". */
	public static String formatDistance(float distance) {
		// Locale.US keeps '.' as the decimal mark whatever the device locale.
		return String.format(Locale.US, "%.1f", distance);
	}

	// ================================================ pictures

	public static String getImageRestoPath(String hospitalId, String image) {
		// API_URL is fixed when Constants loads, so the hospital.api property must be set before
		// that. Hospital "7" with "a.jpg" gives API_URL + "images/hospital/7/a.jpg".
		return Constants.API_URL + "images/hospital/" + hospitalId + "/" + image;
	}

	public static String getImageMenuRestoPath(String hospitalId, String image) {
		return Constants.API_URL + "images/menu/" + hospitalId + "/" + image;
	}

	public static String getImageReviewPath(String hospitalId, String image) {
		return Constants.API_URL + "images/review/" + hospitalId + "/" + image;
	}

	/** Loads the picture at url into the view off the UI thread. */
	public static void setBitmapFromURL(Activity activity, String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	// ================================================ misc

	public static String md5(String text) {
		try {
			// The text is encoded with the platform's default charset. BigInteger(1, …) reads the
			// digest as positive, and %032x pads with leading zeros, so a digest starting 0x0f
			// still gives 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static boolean emailValidation(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Binds a SimpleAdapter value as dark text, readable on the light spinners. */
	public static final SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
		// Every bound view is cast to TextView. Returning true tells SimpleAdapter the view is
		// already bound.
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			((TextView) view).setText(textRepresentation);
			((TextView) view).setTextColor(Color.BLACK);
			return true;
		}
	};

	/** dp to pixels on this screen. */
	public static int getScaledDimen(Context ctx, int dp) {
		// The result is truncated, not rounded: 10 dp at density 1.5 gives 15, and 3 dp at 1.33125
		// gives 3.99375, which becomes 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	public static boolean isTablet(Context ctx) {
		// The size bits rise from small to xlarge, so both large and xlarge screens count as
		// tablets.
		return (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
