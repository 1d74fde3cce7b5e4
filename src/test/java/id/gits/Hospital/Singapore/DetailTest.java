/*
 * Checks the hospital detail screen: its fields, its price text, the intents sent by its buttons,
 * the login gate on editing and reviewing, and the review rows with their delete and refresh. A
 * test either opens the screen from the Near list or builds it directly from a hospital json
 * through open, which waits until the detail fragment reports both menus and reviews loaded. The
 * price cases feed changed copies of MARINA straight to the fragment's updateContent, without the
 * server. Both clicked helpers click a view, take the next started intent and unwrap a chooser to
 * the intent inside it. Other tests reuse MARINA, open, shown and clicked.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.StartTest.nearList;
import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * The base hospital json, with single-quoted values that Gson reads leniently. Tests derive
	 * variants with String.replace on exact pieces such as "maxprice:'450'"; if a piece changes
	 * here, replace finds nothing and the variant silently equals MARINA.
	 */
	static final String MARINA = "{id:'1',name:'Marina Bay Medical Centre',address:'8 Raffles Quay',contact:'+65 6221 0001',"
			+ "links:'www.marinabay-medical.example',lat:'1.2805',lng:'103.8515',currency:'SGD',minprice:'80',maxprice:'450',"
			+ "facility:'emergency,atm',image:'marina.png',distance:'1.1'}";

	/** The detail screen of the hospital in json, as a list opens it, once its menus and reviews came. */
	static HospitalDetailActivity open(String json) {
		AppHost.server();
		// The screen reads its hospital as a json string from the "restaurant" extra.
		Intent intent = new Intent(AppHost.app(), HospitalDetailActivity.class).putExtra("restaurant", json);
		final HospitalDetailActivity detail = AppHost.open(HospitalDetailActivity.class, intent);
		loaded(detail);
		return detail;
	}

	/**
	 * Polls the fragment's two public flags; the menus and the reviews load separately, so the
	 * screen is only complete once both are set.
	 */
	static void loaded(final HospitalDetailActivity detail) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.fragment.isMenuLoaded && detail.fragment.isReviewLoaded;
			}
		});
	}

	/**
	 * The view with this id must exist and be a TextView, or the lookup or the cast throws.
	 */
	static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nearRowOpensTheDetailWithAllItsFields() {
		HospitalPixActivity main = AppHost.launch();
		ListView list = nearList(main);
		// Row 0 of the Near list is Marina Bay, the hospital nearest the fix that AppHost.launch
		// uses.
		list.performItemClick(list.getChildAt(0), 0, 0);
		final HospitalDetailActivity detail = (HospitalDetailActivity) AppHost.next(main);
		loaded(detail);
		assertEquals("Marina Bay Medical Centre", detail.getTitle().toString());
		assertEquals("8 Raffles Quay, Singapore 048583", shown(detail, R.id.resto_address));
		assertEquals("Price: S$ 80 - S$ 450", shown(detail, R.id.resto_price));
		// The distance comes from the hospital data, here 1.1 km.
		assertEquals("1.1 km", shown(detail, R.id.resto_distance));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ivresto_phone).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ivresto_link).getVisibility());
		assertEquals(4, ((ViewGroup) detail.findViewById(R.id.fl_facility)).getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_menu).getVisibility());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Two menu pages, with the first page's name shown.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Lobby", shown(detail, R.id.menu_name));
		// The map, logo and menu images load after the screen appears, so the test waits for all
		// three drawables rather than asserting them at once.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) detail.findViewById(R.id.resto_map)).getDrawable() != null
						&& ((ImageView) detail.findViewById(R.id.resto_logo)).getDrawable() != null
						&& ((ImageView) detail.findViewById(R.id.menu_image)).getDrawable() != null;
			}
		});
	}

	@Test
	public void priceIsARangeALowerOrUpperBoundOrHidden() {
		HospitalDetailActivity detail = open(MARINA);
		assertEquals("Price: S$ 80 - S$ 450", shown(detail, R.id.resto_price));
		// With maxprice 0 only the lower bound shows: 80 becomes "> S$ 80".
		detail.fragment.updateContent(new Gson().fromJson(MARINA.replace("maxprice:'450'", "maxprice:'0'"), HospitalDao.class));
		assertEquals("Price: > S$ 80", shown(detail, R.id.resto_price));
		// With minprice 0 only the upper bound shows: 450 becomes "< S$ 450".
		detail.fragment.updateContent(new Gson().fromJson(MARINA.replace("minprice:'80'", "minprice:'0'"), HospitalDao.class));
		assertEquals("Price: < S$ 450", shown(detail, R.id.resto_price));
		detail.fragment.updateContent(new Gson().fromJson(MARINA.replace("minprice:'80'", "minprice:'0'")
				.replace("currency:'SGD'", "currency:'MYR'"), HospitalDao.class));
		// The currency code picks the symbol, so MYR shows as RM.
		assertEquals("Price: < RM 450", shown(detail, R.id.resto_price));
		detail.fragment.updateContent(new Gson().fromJson(MARINA.replace("minprice:'80'", "minprice:'0'")
				.replace("maxprice:'450'", "maxprice:'0'"), HospitalDao.class));
		// When both bounds are 0 the price view is hidden rather than shown empty.
		assertEquals(View.GONE, detail.findViewById(R.id.resto_price).getVisibility());
	}

	static Intent clicked(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Sharing and mail go through a chooser, so the intent the app built is the one inside its
		// EXTRA_INTENT; other intents come back as they are.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	@Test
	public void dialLinkMailShareDirectionReportAndMapSendTheirIntents() {
		HospitalDetailActivity detail = open(MARINA);
		// The saved fix becomes the start point of the directions link checked below.
		Utils.saveMyLocation(detail, AppHost.fix(1.29, 103.85));
		assertEquals("tel:+65 6221 0001", clicked(detail, R.id.ivresto_phone).getData().toString());
		// The scheme is put in front of a link that has none.
		assertEquals("http://www.marinabay-medical.example", clicked(detail, R.id.ivresto_link).getData().toString());
		assertTrue(clicked(detail, R.id.btn_share).getStringExtra(Intent.EXTRA_TEXT).contains("Marina Bay Medical Centre"));
		assertEquals("http://maps.google.com/maps?saddr=1.29,103.85&daddr=1.2805,103.8515",
				clicked(detail, R.id.btn_direction).getData().toString());
		assertEquals("report@app-feedback.example", clicked(detail, R.id.btn_report).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(clicked(detail, R.id.resto_map).getData().toString().startsWith("geo:1.2805,103.8515"));

		// A link holding an address with an @ turns the same icon into a mail intent with
		// ACTION_SEND instead of opening a page.
		detail.fragment.updateContent(new Gson().fromJson(MARINA.replace("www.marinabay-medical.example", "care@marina.example"), HospitalDao.class));
		Intent mail = clicked(detail, R.id.ivresto_link);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("care@marina.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void editAndAddReviewAskForLoginFirst() {
		HospitalDetailActivity detail = open(MARINA);
		assertEquals(LoginActivity.class.getName(), clicked(detail, R.id.btn_edit).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), clicked(detail, R.id.btn_add_review).getComponent().getClassName());
		// Once logged in, the same two buttons lead to the suggest and post screens.
		AppHost.loginNewUser();
		assertEquals(SuggestHospitalActivity.class.getName(), clicked(detail, R.id.btn_edit).getComponent().getClassName());
		assertEquals(PostActivity.class.getName(), clicked(detail, R.id.btn_add_review).getComponent().getClassName());
	}

	@Test
	public void reviewsShowNewestFirstAndOnlyOwnOnesCanBeDeleted() {
		AppHost.server();
		UserDao other = AppHost.loginNewUser();
		JsonObject first = AppHost.review(other, "3", "Busy but good", "0");
		// A reply to the first review: it is not a row of its own and is counted in that review's
		// comment button.
		AppHost.review(other, "3", "Agreed", first.get("id").getAsString());
		UserDao me = AppHost.loginNewUser();
		AppHost.review(me, "3", "Quick service", "0");
		// Novena: no other test reviews it
		HospitalDetailActivity detail = open(MARINA.replace("id:'1'", "id:'3'"));
		ViewGroup reviews = (ViewGroup) detail.findViewById(R.id.layout_review_content);
		// Two top-level reviews; the reply is not among them.
		assertEquals(2, reviews.getChildCount());
		View mine = reviews.getChildAt(0), theirs = reviews.getChildAt(1);
		assertEquals("Quick service", text(mine, R.id.review_comment));
		assertEquals("@" + me.getLogin(), text(mine, R.id.review_user));
		// Two digits, a word, two digits, a bar, then hours and minutes.
		assertTrue(text(mine, R.id.review_time).matches("\\d\\d \\w+ \\d\\d \\| \\d\\d:\\d\\d"));
		assertEquals("Comment", text(mine, R.id.btn_comment));
		// With no replies the button reads just Comment; with one it gives the count.
		assertEquals("1 Comment", text(theirs, R.id.btn_comment));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.GONE, theirs.findViewById(R.id.btn_delete).getVisibility());

		theirs.findViewById(R.id.btn_comment).performClick();
		assertEquals(CommentListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(clicked(theirs, R.id.btn_share_review, detail).getStringExtra(Intent.EXTRA_TEXT).contains("Busy but good"));
		assertTrue(clicked(theirs, R.id.btn_report_review, detail).getStringExtra(Intent.EXTRA_SUBJECT).contains("Review Id:" + first.get("id").getAsString()));

		mine.findViewById(R.id.btn_delete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ViewGroup shown = reviews;
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getChildCount() == 1;
			}
		});
		assertEquals("Busy but good", text(reviews.getChildAt(0), R.id.review_comment));

		// Posted after the screen loaded, so only the refresh below can bring it in; it shows
		// first as the newest.
		AppHost.review(other, "3", "Parking is easy", "0");
		assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_refresh));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getChildCount() == 2;
			}
		});
		assertEquals("Parking is easy", text(reviews.getChildAt(0), R.id.review_comment));
	}

	static Intent clicked(View row, int id, Activity activity) {
		row.findViewById(id).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Unlike the activity version above, a click that starts nothing fails here with a clear
		// assertion instead of a null intent.
		assertNotNull(intent);
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}
}
