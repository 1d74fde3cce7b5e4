package id.gits.Hospital.Singapore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import eu.janmuller.android.simplecropimage.CropImage;

import id.gits.Hospital.Singapore.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Opens the crop screen on the picture at path; it crops the picture in place and answers
	 * with the extra "image-path".
	 */
	public static void startCropImage(Activity activity, String path, int requestCode) {
		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, path);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Writes the app's name into the lower right corner of the picture at path. */
	public static void addTorestoSignature(Context ctx, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(bitmap.getWidth() / 16f);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextAlign(Paint.Align.RIGHT);
		String signature = ctx.getString(R.string.app_name);
		new Canvas(bitmap).drawText(signature, bitmap.getWidth() * 0.97f, bitmap.getHeight() * 0.95f, paint);
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
