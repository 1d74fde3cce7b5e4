/*
 * Writes an optional Bitmap to a temp JPEG in the cache dir and POSTs it with the review fields to
 * review/add, where BaseApi.post puts the File into the form. The decoded ReviewDao goes to
 * onApiResultOk.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;
import android.graphics.Bitmap;

import id.gits.Hospital.Singapore.dao.ReviewDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * review/add: posts a review (parent "0") or a comment on review parent, with an optional picture.
 */
public class ReviewAddApi extends BaseApi<ReviewDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(ReviewDao review);
	}

	private final ApiResultListener listener;

	public ReviewAddApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, ReviewDao.class);
		this.listener = listener;
	}

	public void callApi(String hospitalId, String comment, int userId, String token, Bitmap image,
			int shareFb, int shareTw, String parent, float rating) {
		File imageFile = null;
		if (image != null) {
			try {
				// Each call makes a new file with a unique name, because createTempFile adds a
				// generated part between the prefix and the suffix.
				imageFile = File.createTempFile("review", ".jpg", ctx.getCacheDir());
				FileOutputStream out = new FileOutputStream(imageFile);
				// JPEG quality 90 of 100; the stream is closed before posting, so the file is
				// complete when it is read.
				image.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				// If writing fails, the picture is dropped and the review still goes out without
				// it, because a null value is left out of the form.
				imageFile = null;
			}
		}
		// userId, rating and the share flags are primitives boxed into the varargs, so they are
		// never null and are always sent.
		post("review/add", "hospital_id", hospitalId, "comment", comment, "user_id", userId,
				"token", token, "parent", parent, "rating", rating, "share_fb", shareFb,
				"share_tw", shareTw, "image", imageFile);
	}

	@Override
	protected void onResult(ReviewDao review) {
		listener.onApiResultOk(review);
	}
}
