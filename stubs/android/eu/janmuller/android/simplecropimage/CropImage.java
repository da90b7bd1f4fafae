// Stand-in for the simple-crop-image library's crop screen: instead of letting the user drag a
// crop box, it crops the image at "image-path" around its centre to the aspectX:aspectY ratio,
// writes it back to the same path as JPEG and returns RESULT_OK with "image-path" in the result.
// With "scale" set, a large image is first read at a reduced size (shorter side kept at 640 px
// or more).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private static final int MIN_SCALED_SIDE = 640;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		boolean scale = intent.getBooleanExtra(SCALE, false);
		int aspectX = intent.getIntExtra(ASPECT_X, 0);
		int aspectY = intent.getIntExtra(ASPECT_Y, 0);

		if (path != null && crop(path, scale, aspectX, aspectY)) {
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean crop(String path, boolean scale, int aspectX, int aspectY) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		int sample = 1;
		if (scale) {
			int shorter = Math.min(options.outWidth, options.outHeight);
			while (shorter / (sample * 2) >= MIN_SCALED_SIDE) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		if (source == null) {
			return false;
		}

		// Without both aspect values the whole image is kept
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);

		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cropped != source) {
				cropped.recycle();
			}
			source.recycle();
		}
	}
}
