/*
 * Exercises posting a review and the background photo upload. Helpers act as outside apps:
 * MediaStoreHost answers media store calls, camera writes a picture where the capture intent asked
 * and returns RESULT_OK, and photo chains the photo dialog, camera and crop screen back into
 * PostActivity. The upload tests hold the stub server's monitor so an upload stays pending while
 * notifications and the uploads list are inspected, then release it and wait. Other tests cover
 * what the post screen refuses and when its share toggles turn on.
 */
package id.gits.Hospital.Singapore;

import static id.gits.Hospital.Singapore.AccountTest.type;
import static id.gits.Hospital.Singapore.AccountTest.waitForToast;
import static id.gits.Hospital.Singapore.DetailTest.shown;
import static id.gits.Hospital.Singapore.StartTest.nearList;
import static id.gits.Hospital.Singapore.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	/** The device's media store as far as the camera intent needs it: it knows a file by its file Uri. */
	public static class MediaStoreHost extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call, whatever its method name, answers with a file Uri for the path in arg,
			// under Intent.EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Nothing is stored, so queries, inserts and types give null and deletes and updates
			// report 0 rows.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The camera app: writes a 400 by 300 picture where it was asked to. */
	static void camera(Activity post) throws Exception {
		Intent capture = shadowOf(post).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(output.getPath());
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2E7D32);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result intent is null, so the app must read the picture from the EXTRA_OUTPUT path
		// it chose.
		shadowOf(post).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Takes a photo with the camera and crops it, as the user does on the post screen. */
	static void photo(PostActivity post) throws Exception {
		post.findViewById(R.id.iv_photo).performClick();
		// The provider is registered before the dialog's first item is chosen, since that choice
		// leads to the capture intent that camera checks.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera(post);
		Activity crop = AppHost.next(post);
		ViewGroup layout = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
		// The control that accepts the crop is the second child of the crop screen's root layout,
		// found by index, so this step depends on that layout's order.
		layout.getChildAt(1).performClick();
		AppHost.deliver(post, crop);
	}

	static int notifications() {
		// The tests expect 1 notification while an upload runs and 0 once it ends.
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void aReviewWithAPhotoIsUploadedAndShowsOnTheDetail() throws Exception {
		UserDao user = AppHost.loginNewUser();
		HospitalPixActivity main = AppHost.launch();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_post));
		final PostActivity post = (PostActivity) AppHost.next(main);
		post.findViewById(R.id.btn_pick_resto).performClick();
		Activity pick = AppHost.next(post);
		ListView list = nearList(pick);
		// The pick list is ordered like the main list, so position 4 is the fifth nearest; the
		// click passes no row view, only position and id.
		assertEquals("Sentosa Island Clinic", ((HospitalDao) list.getItemAtPosition(4)).getName());
		list.performItemClick(null, 4, 4);
		AppHost.deliver(post, pick);
		assertEquals("Sentosa Island Clinic", shown(post, R.id.tv_resto_name));

		type(post, R.id.inp_review, "Calm and clean");
		((RatingBar) post.findViewById(R.id.rate_bar_post)).setRating(5);
		photo(post);
		Bitmap shown = post.aviaryHelper.getBitmap();
		// The camera wrote 400 by 300, so equal sides show the crop made the picture square.
		assertEquals(shown.getWidth(), shown.getHeight());
		post.findViewById(R.id.btn_checkin).performClick();
		assertTrue(post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

		StubServer server = AppHost.server();
		PhotoUploadService service;
		synchronized (server) {
			// the server answers once this block ends: meanwhile the upload is pending
			service = AppHost.runService();
			// While the server is held, one notification is up and the uploads screen lists the
			// pending review with its text and photo.
			assertEquals(1, notifications());
			Activity uploads = AppHost.open(UploadsActivity.class, null);
			final ListView pending = (ListView) uploads.findViewById(android.R.id.list);
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pending.getChildCount() == 1;
				}
			});
			assertEquals("Calm and clean", text(pending.getChildAt(0), R.id.tv_content));
			assertNotNull(((ImageView) pending.getChildAt(0).findViewById(R.id.iv_photo)).getDrawable());
		}
		// The success toast and the cleared notification show the upload finished once the server
		// could answer.
		waitForToast("Review added, thank you :)");
		assertEquals(0, notifications());

		// MARINA's JSON with its id changed to '9' opens the detail of the hospital the review
		// went to, whose first review must be the new one, credited to "@" plus the login.
		HospitalDetailActivity detail = DetailTest.open(DetailTest.MARINA.replace("id:'1'", "id:'9'"));
		View review = ((ViewGroup) detail.findViewById(R.id.layout_review_content)).getChildAt(0);
		assertEquals("Calm and clean", text(review, R.id.review_comment));
		assertEquals("@" + user.getLogin(), text(review, R.id.review_user));
		final ImageView image = (ImageView) review.findViewById(R.id.review_image);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != null;
			}
		});
	}

	@Test
	public void uploadsLeaveTheServiceWhenTheirAnswerMatchesOrTheyFail() {
		UserDao user = AppHost.loginNewUser();
		StubServer server = AppHost.server();
		// The token "expired" makes the app show the invalid-token toast; the same service then
		// takes the next two starts.
		PhotoUploadService.startService(AppHost.app(), "9", "Lost visit", user.getId(), "expired", null, false, 0, 0, "0", 3);
		PhotoUploadService service = AppHost.runService();
		waitForToast("Invalid token, please login again");
		// a comment that ends in spaces matches its answer too
		for (String comment : new String[] { "First visit", "Second visit  " })
			PhotoUploadService.startService(AppHost.app(), "9", comment, user.getId(), user.getToken(), null, false, 0, 0, "0", 3);
		synchronized (server) {
			// Start ids 2 and 3 follow the rejected upload's 1; each intent is the next one queued
			// by the startService calls above.
			for (int id = 2; id <= 3; id++)
				service.onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, id);
			Notification adding = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications().get(0);
			// Both held uploads share one notification whose text counts them.
			assertEquals("Adding 2 reviews", shadowOf(adding).getContentText());
		}
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications() == 0;
			}
		});
		// The server's review list for hospital 9 must hold both comments; contains passes whether
		// or not the trailing spaces were kept.
		String stored = AppHost.get("review/list", "hospital_id", "9").toString();
		assertTrue(stored.contains("First visit") && stored.contains("Second visit"));
	}

	@Test
	public void postNeedsAHospitalAndAComment() {
		AppHost.loginNewUser();
		Activity post = AppHost.open(PostActivity.class, new Intent());
		type(post, R.id.inp_review, "Good");
		post.findViewById(R.id.btn_checkin).performClick();
		waitForToast("Please select the hospital and fill the comment");
		assertFalse(post.isFinishing());
		Intent withHospital = new Intent().putExtra("resto", DetailTest.MARINA);
		post = AppHost.open(PostActivity.class, withHospital);
		// A comment of only spaces counts as empty: the screen stays open and no upload service
		// starts.
		type(post, R.id.inp_review, "   ");
		post.findViewById(R.id.btn_checkin).performClick();
		assertFalse(post.isFinishing());
		assertEquals(null, shadowOf(AppHost.app()).getNextStartedService());
	}

	@Test
	public void instagramNeedsAPhotoAndTheApp() throws Exception {
		AppHost.loginNewUser();
		PostActivity post = AppHost.open(PostActivity.class, new Intent());
		ToggleButton instagram = (ToggleButton) post.findViewById(R.id.cb_share_inst);
		assertFalse(instagram.isEnabled());
		photo(post);
		// A photo alone leaves the Instagram toggle off; it turns on only after the package
		// com.instagram.android is installed and another photo is taken.
		assertFalse(instagram.isEnabled());
		PackageInfo app = new PackageInfo();
		app.packageName = "com.instagram.android";
		shadowOf(post.getPackageManager()).installPackage(app);
		photo(post);
		assertTrue(instagram.isEnabled());
	}

	@Test
	public void shareTogglesStayOffUntilTheAccountIsConnected() {
		AppHost.loginNewUser();
		final PostActivity post = AppHost.open(PostActivity.class, new Intent());
		ToggleButton twitter = (ToggleButton) post.findViewById(R.id.cb_share_twitter);
		twitter.performClick();
		assertFalse(twitter.isChecked());
		waitForToast("Twitter connection failed");

		final ToggleButton facebook = (ToggleButton) post.findViewById(R.id.cb_share_fb);
		// The Facebook event logger is set to flush only on request, so clicking the toggle queues
		// events instead of sending them.
		com.facebook.AppEventsLogger.setFlushBehavior(com.facebook.AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
		facebook.performClick();
		assertFalse(facebook.isChecked());
		assertEquals("com.facebook.LoginActivity", shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		// Clicking only opens the Facebook login screen; calling onLoginFbComplete with a user id
		// and token plays that screen's success, after which the toggle turns on and Utils records
		// the connection.
		post.onLoginFbComplete("4242", "fb-token");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return facebook.isChecked();
			}
		});
		assertTrue(Utils.isFbConnect(post));
	}
}
