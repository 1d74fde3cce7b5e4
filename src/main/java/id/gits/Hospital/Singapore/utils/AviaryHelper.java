package id.gits.Hospital.Singapore.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the photo of a post: a temp file that the camera, the gallery copy and the crop write to,
 * and the picture loaded from it into the ImageView.
 */
public class AviaryHelper {

	/** Longest side of the loaded picture. */
	private static final int MAX_SIZE = 1000;

	private final Activity activity;
	private final ImageView imageView;
	private final Uri imageUri;
	private AsyncTask<Uri, Void, Bitmap> loadTask;
	private Bitmap bitmap;

	public AviaryHelper(Activity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
		File dir = activity.getExternalCacheDir();
		if (dir == null)
			dir = activity.getCacheDir();
		imageUri = Uri.fromFile(new File(dir, "post_photo.jpg"));
	}

	public Uri getImageUri() {
		return imageUri;
	}

	/** Copies a picture, e.g. one from the gallery, into the temp file. */
	public void copyImageToTemp(Context ctx, Uri source) {
		try {
			InputStream in = ctx.getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(imageUri.getPath());
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Loads the picture at uri off the UI thread into the ImageView and keeps it. */
	public void loadAsync(Uri uri) {
		loadTask = new AsyncTask<Uri, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Uri... uris) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					decode(uris[0], options);
					options.inJustDecodeBounds = false;
					options.inSampleSize = 1;
					while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
						options.inSampleSize *= 2;
					return decode(uris[0], options);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null)
					imageView.setImageBitmap(result);
			}
		}.execute(uri);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** The loaded picture, waiting for a load still running; null when there is none. */
	public Bitmap getBitmap() {
		if (loadTask != null) {
			try {
				bitmap = loadTask.get();
			} catch (Exception e) {
				bitmap = null;
			}
			loadTask = null;
		}
		return bitmap;
	}
}
