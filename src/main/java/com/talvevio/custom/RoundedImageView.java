/*
 * Scales the bitmap so it covers the padded area, centres it with a shader matrix, and fills a
 * circle with that shader, so the image shows only inside the circle.
 */
package com.talvevio.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its bitmap cropped to the centre and clipped to a circle. Drawables that are not bitmaps
 * are drawn as a plain ImageView would.
 */
public class RoundedImageView extends ImageView {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (!(drawable instanceof BitmapDrawable) || width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}

		// The larger ratio covers both sides: a 200x100 bitmap in a 100x100 area gets scale 1 and
		// shifts 50px left, cutting equal parts off each side.
		float scale = Math.max((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(getPaddingLeft() + (width - bmp.getWidth() * scale) / 2,
				getPaddingTop() + (height - bmp.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		// The radius comes from the shorter side, so a non-square area yields a circle centred in
		// it.
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, paint);
	}
}
