/*
 * Stand-in for the SimpleCropImage library's crop screen, which is not served here: it shows the
 * picture at the extra "image-path" and, on Crop, cuts the largest centred square out of it, writes
 * it back to the same path and answers RESULT_OK with that path under "image-path".
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity implements View.OnClickListener {

	public static final String IMAGE_PATH = "image-path";

	private String path;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra(IMAGE_PATH);
		bitmap = BitmapFactory.decodeFile(path);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button crop = new Button(this);
		crop.setText("Crop");
		crop.setOnClickListener(this);
		layout.addView(crop);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		try {
			FileOutputStream out = new FileOutputStream(path);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
