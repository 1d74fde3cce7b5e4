/*
 * Exercises SuggestHospitalActivity, the form that adds or edits a hospital, opened from the main
 * menu, directly, or from a detail's edit button. pickOnMap fills the location by tapping the map
 * screen and delivering its result back to the form, while currency and facility read the currency
 * spinner and a facility checkbox. The form's result goes back to the screen that opened it. Tests
 * that change stub server data undo it in finally blocks, with retire or by resetting prices. The
 * last tests cover the currency setting and MyWebView.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.AccountTest.dialogMessage;
import static id.gits.Hospital.Singapore.AccountTest.type;
import static id.gits.Hospital.Singapore.AccountTest.waitForToast;
import static id.gits.Hospital.Singapore.DetailTest.shown;
import static id.gits.Hospital.Singapore.StartTest.nearList;
import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest {

	static String currency(Activity suggest) {
		// Spinner items are maps holding the currency code under "value".
		return ((Map<?, ?>) ((Spinner) suggest.findViewById(R.id.resto_currency)).getSelectedItem()).get("value").toString();
	}

	static CheckBox facility(Activity suggest, String code) {
		// Facility checkboxes are found by their code, set as tag, inside the facilities
		// container.
		return (CheckBox) suggest.findViewById(R.id.resto_facilities).findViewWithTag(code);
	}

	/** Taps the map above and right of its middle, then the marker's info window, as the user does. */
	static void pickOnMap(Activity suggest) {
		suggest.findViewById(R.id.btn_pick_map).performClick();
		final Activity map = AppHost.next(suggest);
		ViewGroup surface = (ViewGroup) ((ViewGroup) map.findViewById(R.id.map_activity)).getChildAt(0);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, surface.getWidth() / 2 + 30, surface.getHeight() / 2 - 40, 0));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(map, R.id.map_address).equals("Raffles Place, Singapore");
			}
		});
		// The marker's info window is the surface's first child; clicking it sends the pick back.
		surface.getChildAt(0).performClick();
		AppHost.deliver(suggest, map);
	}

	static void retire(String name) {
		// Every hospital the server search finds for the name near (1.29, 103.85) gets is_active
		// -1, written straight into the stub server's record.
		for (com.google.gson.JsonElement h : AppHost.get("hospital/search", "keyword", name, "lat", "1.29", "lng", "103.85"))
			AppHost.server().hospital(h.getAsJsonObject().get("id").getAsString()).addProperty("is_active", -1);
	}

	@Test
	public void nearTabSuggestsAHospitalPickedOnTheMapAndTheListReloads() {
		AppHost.loginNewUser();
		HospitalPixActivity main = AppHost.launch();
		final ListView list = nearList(main);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_add));
		Activity suggest = AppHost.next(main);
		assertEquals("IDR", currency(suggest));
		type(suggest, R.id.resto_name, "Raffles Walk-in Clinic");
		pickOnMap(suggest);
		assertEquals("Raffles Place, Singapore", shown(suggest, R.id.resto_address));
		// Raffles Place is 1.2840 in ShadowPlaces, yet the latitude starts with 1.29, so the field
		// holds the tapped point, not the geocoded place.
		assertTrue(shown(suggest, R.id.resto_latitude).startsWith("1.29"));
		type(suggest, R.id.resto_price_max, "90");
		facility(suggest, "pharmacy").setChecked(true);
		try {
			suggest.findViewById(R.id.btn_save).performClick();
			AccountTest.finished(suggest);
			assertEquals("Thank you, the hospital was added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			HospitalDao added = new Gson().fromJson(shadowOf(suggest).getResultIntent().getStringExtra("resto"), HospitalDao.class);
			assertEquals("pharmacy", added.getFacility());
			// Delivering the result to the main screen reloads the near list, with the new clinic
			// first.
			AppHost.deliver(main, suggest);
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(list.getChildAt(0), R.id.resto_name).equals("Raffles Walk-in Clinic");
				}
			});
		} finally {
			retire("Raffles Walk-in Clinic");
		}
	}

	@Test
	public void formChecksInOrderThenSendsTheCheckedFacilities() {
		AppHost.loginNewUser();
		Activity suggest = AppHost.open(SuggestHospitalActivity.class, new Intent());
		// Each step pairs the expected message with the text typed, before that save, into the
		// field the previous message named: no input gives the name message; "Tiny Clinic" as name
		// gives the map message, latitude still empty; "1.30" as latitude gives the address
		// message; "1 Tiny Lane" as address gives the price message, as 500 exceeds 100.
		String[][] steps = { { "Please fill Hospital name", "" }, { "Please pick location from map", "Tiny Clinic" },
				{ "Please fill Hospital address", "1.30" }, { "Price range not valid", "1 Tiny Lane" } };
		int[] fields = { R.id.resto_name, R.id.resto_latitude, R.id.resto_address };
		type(suggest, R.id.resto_longitude, "103.80");
		type(suggest, R.id.resto_price_min, "500");
		type(suggest, R.id.resto_price_max, "100");
		for (int i = 0; i < steps.length; i++) {
			if (i > 0)
				type(suggest, fields[i - 1], steps[i][1]);
			suggest.findViewById(R.id.btn_save).performClick();
			assertEquals(steps[i][0], dialogMessage());
		}
		// With the minimum cleared the save goes through, and the server stores it as "0".
		type(suggest, R.id.resto_price_min, "");
		facility(suggest, "atm").setChecked(true);
		facility(suggest, "emergency").setChecked(true);
		try {
			suggest.findViewById(R.id.btn_save).performClick();
			AccountTest.finished(suggest);
			JsonObject stored = AppHost.get("hospital/search", "keyword", "Tiny Clinic", "lat", "1.29", "lng", "103.85").get(0).getAsJsonObject();
			// "atm" was checked first, yet the list reads "emergency,atm", so the order follows
			// the form, not the clicks.
			assertEquals("emergency,atm", stored.get("facility").getAsString());
			assertEquals("0", stored.get("minprice").getAsString());
		} finally {
			retire("Tiny Clinic");
		}
	}

	@Test
	public void editFromTheDetailLocksTheNameAndTheDetailShowsTheChange() {
		AppHost.loginNewUser();
		JsonObject woodlands = AppHost.get("hospital/search", "keyword", "woodlands", "lat", "1.29", "lng", "103.85").get(0).getAsJsonObject();
		HospitalDetailActivity detail = DetailTest.open(woodlands.toString());
		detail.findViewById(R.id.btn_edit).performClick();
		Activity edit = AppHost.next(detail);
		// In edit mode the name is filled but disabled, and the facility boxes start from the
		// stored codes.
		assertFalse(edit.findViewById(R.id.resto_name).isEnabled());
		assertEquals("Woodlands Health Campus", shown(edit, R.id.resto_name));
		assertTrue(facility(edit, "cafeteria").isChecked());
		assertFalse(facility(edit, "atm").isChecked());
		type(edit, R.id.resto_address, "19 Woodlands Drive 17, Singapore 737628");
		edit.findViewById(R.id.btn_save).performClick();
		AccountTest.finished(edit);
		assertEquals("Thank you, the hospital was updated", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		AppHost.deliver(detail, edit);
		assertEquals("19 Woodlands Drive 17, Singapore 737628", shown(detail, R.id.resto_address));
	}

	@Test
	public void aPriceAddedByAnEditShowsOnTheDetailThatHidItsAbsence() {
		AppHost.loginNewUser();
		JsonObject dental = AppHost.get("hospital/search", "keyword", "tanjong", "lat", "1.29", "lng", "103.85").get(0).getAsJsonObject();
		HospitalDetailActivity detail = DetailTest.open(dental.toString());
		// With no price stored the detail hides its price line.
		assertEquals(View.GONE, detail.findViewById(R.id.resto_price).getVisibility());
		detail.findViewById(R.id.btn_edit).performClick();
		Activity edit = AppHost.next(detail);
		type(edit, R.id.resto_price_min, "40");
		type(edit, R.id.resto_price_max, "200");
		try {
			edit.findViewById(R.id.btn_save).performClick();
			AccountTest.finished(edit);
			AppHost.deliver(detail, edit);
			assertEquals(View.VISIBLE, detail.findViewById(R.id.resto_price).getVisibility());
			// Only the numbers' places in "Price: min - max" are matched, leaving their formatting
			// free.
			assertTrue(shown(detail, R.id.resto_price).matches("Price: .*40.* - .*200.*"));
		} finally {
			// Both prices return to "0", the state in which the detail hid them.
			AppHost.server().hospital(dental.get("id").getAsString()).addProperty("minprice", "0");
			AppHost.server().hospital(dental.get("id").getAsString()).addProperty("maxprice", "0");
		}
	}

	@Test
	public void settingsChooseTheCurrencyTheSuggestFormStartsOn() {
		AppHost.loginNewUser();
		PreferenceActivity settings = AppHost.open(MenuPreferenceActivity.class, null);
		ListPreference currency = (ListPreference) settings.findPreference("pref_my_currency");
		// Row 0 opens the currency list, and index 2 of its items is MYR.
		settings.getListView().performItemClick(settings.getListView().getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// the list dialog closes itself through a post to its window, which Robolectric does not run
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Idling the main looper runs what the dismissal queued before the value is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("MYR", currency.getValue());
		assertEquals("MYR", currency(AppHost.open(SuggestHospitalActivity.class, new Intent())));
	}

	@Test
	public void myWebViewSaysWhenLoadingFailsAndHandsRestoLinksToItsListener() {
		MyWebView view = new MyWebView(Robolectric.buildActivity(Activity.class).setup().get(), Robolectric.buildAttributeSet().build());
		// The array holds the id received, since the anonymous listener cannot assign a local
		// variable.
		final String[] clicked = new String[1];
		view.setJavascriptInterface(new MyWebView.OnWebItemClickListener() {
			public void onWebItemClick(String id, Uri restoUri) {
				clicked[0] = id;
			}
		});
		WebView web = view.getWebView();
		// The client's callbacks are called directly in a real load's order: first a page that
		// loads, then one that fails.
		WebViewClient client = shadowOf(web).getWebViewClient();
		String good = AppHost.server().root() + "hospital/kota";
		view.loadUrl(good);
		client.onPageStarted(web, good, null);
		client.onPageFinished(web, good);
		view.loadUrl("http://127.0.0.1:1/nothing");
		client.onReceivedError(web, -2, "unreachable", "http://127.0.0.1:1/nothing");
		client.onPageFinished(web, "http://127.0.0.1:1/nothing");
		assertEquals("Error connection", ((TextView) view.findViewById(R.id.message)).getText().toString());
		// MyWebView's second child shows after the failure and is hidden by the next loadUrl.
		assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
		view.loadUrl(good);
		assertEquals(View.GONE, view.getChildAt(1).getVisibility());
		// A toresto link is handled by the view, and the text after the scheme, 12, reaches the
		// listener as the id.
		assertTrue(client.shouldOverrideUrlLoading(web, "toresto://12"));
		assertEquals("12", clicked[0]);
		// a link that no installed app opens
		shadowOf(AppHost.app()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "nosuchapp://page"));
		assertEquals("Error opening page", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
