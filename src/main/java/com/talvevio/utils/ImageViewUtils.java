/*
 * Builds ImageViews for inline icons, local files and remote URLs, plus StateListDrawables for
 * button states. Remote images are handed to the Universal Image Loader singleton with one of two
 * listeners from BaseApplication, so views return before their image arrives. Local files are
 * decoded on the calling thread.
 */
package com.talvevio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.app.BaseApplication;

public class ImageViewUtils {

	/**
	 * Wrap-content icon with a right margin of dip2px(context, 5), centred without cropping.
	 */
	public static ImageView getIconImageView(Context context, int rId) {
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setAdjustViewBounds(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, AndroidUtils.dip2px(context,5), 0);
		img.setLayoutParams(layoutParams);
		img.setImageResource(rId);
		return img;
	}
	
	/**
	 * A height above 0 is passed through dip2px as a fixed height; otherwise the height wraps its
	 * content. The right margin is 3 instead of 5.
	 */
	public static ImageView getIconImageView(Context context, int rId, int height) {
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setAdjustViewBounds(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				height > 0 ? AndroidUtils.dip2px(context, height) : LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, AndroidUtils.dip2px(context, 3), 0);
		img.setLayoutParams(layoutParams);
		img.setImageResource(rId);
		return img;
	}

	public static void setImageViewWithPath(Context context,String path,ImageView iv,int maxWidth){
		String fullPath = FileUtils.getFullPath(context, path);
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(fullPath, bmpFactoryOptions);
		int ow = bmpFactoryOptions.outWidth;
		// The sample size is ow/maxWidth, so maxWidth must be positive. For example, 1200/400
		// gives 3, which BitmapFactory rounds down to the power of two 2. Values below 1 decode at
		// full size.
		bmpFactoryOptions.inSampleSize = ow/maxWidth;
		Log.e("klj_image_ratio",bmpFactoryOptions.inSampleSize+"");
		bmpFactoryOptions.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(fullPath, bmpFactoryOptions);
		iv.setImageBitmap(bmp);

	}
	/**
	 * Full-width view whose height follows the image once the loader fills it.
	 */
	public static ImageView getImageView(Context context,String imgUrl) {
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		img.setLayoutParams(layoutParams);
		ImageLoader.getInstance().displayImage(imgUrl,img, BaseApplication.loadListener);
		return img;
	}
	
	public static ImageView getImageViewByUrl(Context context, String url) {
		return getImageViewByUrl(context, url, false);
	}
	
	/**
	 * smallLoding selects smallLoadListener instead of loadListener; the view fills its parent on
	 * both axes.
	 */
	public static ImageView getImageViewByUrl(Context context, String url, boolean smallLoding) {
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		img.setLayoutParams(layoutParams);
		ImageLoader.getInstance().displayImage(url, img, smallLoding ? BaseApplication.smallLoadListener : BaseApplication.loadListener);

		return img;
	}
	/**
	 * No disabled state is set.
	 */
	public static StateListDrawable makeStateDrawable(Context context,int drawableResId,int pressedDrawableResId){
		return makeStateDrawable(context,drawableResId,pressedDrawableResId,0);
	}
	
	/**
	 * StateListDrawable uses the first entry that matches, so disabled comes before pressed and
	 * the empty-state default goes last, where it matches anything. Returns null when all three
	 * drawables are null.
	 */
	public static StateListDrawable makeStateDrawable(Context context,Drawable drawable,Drawable pressedDrawable,Drawable disabledDrawable){
		boolean set = false;
        StateListDrawable bg = new StateListDrawable();
        if (disabledDrawable != null) {
            set = true;
            bg.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        }
        if (pressedDrawable != null) {
            set = true;
            
            bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }
        if (drawable != null) {
            set = true;
            bg.addState(new int[]{}, drawable);
        }
        /* return null if there is not at least one non-null drawable */
        if (!set) {
            bg = null;
        }
        return bg;
	}
	
	/**
	 * A resource id of 0 stands for no drawable in that state.
	 */
	public static StateListDrawable makeStateDrawable(Context context,int drawableResId,int pressedDrawableResId,int disabledDrawableResId){
		Resources resources = context.getResources();

        return makeStateDrawable(context,
                drawableResId == 0 ? null : resources.getDrawable(drawableResId),
                pressedDrawableResId == 0 ? null : resources.getDrawable(pressedDrawableResId),
                disabledDrawableResId != 0 ? resources.getDrawable(disabledDrawableResId) : null);
	}
}
