/*
 * Resolves relative paths to a fixed "cnrelonlinewww" folder under the external storage root,
 * creating parent directories on the way. Reads and writes text files, and copies assets, on top
 * of that resolution. It also shrinks images in place: decode with a sample size, centre-crop to a
 * width/height ratio, scale to a target width, then re-encode as JPEG near 100 KB. Deletion and
 * asset copying run on AsyncTask and return before the work is done.
 */
package com.talvevio.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Resolving the path can create its parent directory as a side effect; a directory at the path
	 * gives false.
	 */
	public static boolean isFileExist(final Context context, String filePath) {
		filePath = getFullPath(context, filePath);
		File file = new File(filePath);
		return file.isFile();
	}

	/**
	 * Overwrites the file using the platform default charset, and returns false on any exception.
	 */
	public static boolean writeToFile(final Context context, String filePath,String content) {

		File file = new File(getFullPath(context, filePath));
		boolean isSuccess = false;
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(content.getBytes());
			outStream.close();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public static String readFromFile(final Context context, String filePath) {
		File fl = new File(getFullPath(context, filePath));
		String ret = null;
		try {
			FileInputStream fin = new FileInputStream(fl);
			ret = StringUtils.convertStreamToString(fin);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * For example, "a/b.txt" becomes root + "/cnrelonlinewww/a/b.txt". A path that already
	 * contains "cnrelonlinewww/" only gains the root prefix, and a path that starts with root is
	 * kept as is.
	 */
	public static String getFullPath(final Context context, String filePath) {
		String root = getFileRoot();
		if (!filePath.startsWith(root)) {
			if (!filePath.contains("cnrelonlinewww" + File.separator)) {
				// Runs on each call with a relative path that lacks the folder, and mkdirs leaves
				// an existing folder alone.
				makeDir("cnrelonlinewww");
				filePath = "cnrelonlinewww" + File.separator + filePath;
			}
			filePath = root + File.separator + filePath;
		}

		// The parent directory is created here so that later opens of an output stream find it in
		// place.
		int lastSep = filePath.lastIndexOf("/"); // 获取最后一个/的位置
		String dirPath = filePath.substring(0, lastSep);
		if (!(new File(dirPath)).exists())
			makeDir(dirPath);

		return filePath;
	}

	public static String getFileRoot() {
		return Environment.getExternalStorageDirectory().toString(); // 默认用SD卡
	}

	/**
	 * Relative paths are placed under the storage root, and the result of mkdirs is ignored.
	 */
	public static void makeDir(String dirPath) {
		String basePath = Environment.getExternalStorageDirectory().toString(); // 默认用SD卡
		if (!dirPath.startsWith(basePath)) {
			dirPath = basePath + File.separator + dirPath;
		}

		new File(dirPath).mkdirs();
	}

	public static File getStorageDir(Context context,String fileName) {

		// Get the directory for the app's private pictures directory.
		File file = new File(context.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), fileName);
		// mkdirs also returns false when the directory already exists, so this log entry does not
		// prove a failure.
		if (!file.mkdirs()) {
			Log.e("Vgo", "Directory not created");
		}
		return file;
	}

	/**
	 * A ratio of 0 skips cropping, so the image is only scaled to the given width.
	 */
	public static void cropImage(Context context,String filePath, int width) {
		cropImageForRatio(context, filePath, width, 0);
	}
	/**
	 * Overwrites the file at the resolved path with the cropped, scaled and compressed JPEG.
	 */
	public static void cropImageForRatio(Context context,String filePath, int width, double ratio) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		String path = getFullPath(context, filePath);
		Bitmap bmp = getBitmapFromImage(context, path, width);

		// crop image
		int cw, ch, oh, ow;
		oh = bmp.getHeight();
		ow = bmp.getWidth();
		cw = ow;
		ch = oh;
		// Ratio is width over height. For an 800x600 image with ratio 1.0, 800/600 >= 1 gives
		// ch=600 and cw=600, so x=100, y=0, and the crop is 600x600.
		if (ratio > 0) {
			if (ow * 1.0 / oh < ratio) {
				cw = ow; 
				ch = (int) Math.floor(ow / ratio);
			} else {
				ch = oh; 
				cw = (int) Math.floor(oh * ratio);
			}
		}  
		int x = Math.max(0, ow - cw) / 2;
		int y = Math.max(0, oh - ch) / 2;
		x = (int) Math.floor(x);
		y = (int) Math.floor(y);
		// The min clamps the crop so it never runs past the bitmap edge.
		int w = Math.min(ow - x, cw);
		int h = Math.min(oh - y, ch);

		// One factor on both axes keeps the aspect ratio. In the 600x600 crop with width 640, the
		// factor is about 1.067, giving a 640x640 result.
		float scaleWidth = (float) width / w;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap resizeBitmap = Bitmap.createBitmap(bmp, x, y, w, h, matrix,
				false);
		// createBitmap hands back bmp itself when no crop or scale is needed, so bmp is released
		// only when it is a different bitmap.
		if (resizeBitmap != bmp && !bmp.isRecycled()) {
			bmp.recycle();
		}
		compressImage(resizeBitmap, path);
	}
	
	/**
	 * Uses a default target width of 640.
	 */
	public static void cropImageForRatio(Context context,String filePath, double ratio) {
		cropImageForRatio(context, filePath, 640, ratio);
	}
	

	/**
	 * 异步删除文件，不用等了
	 * 
	 * @param filePaths
	 */
	public static void deleteFiles(final Context context,
			final String[] filePaths) {
		// Deletion is not awaited and failed deletes are ignored; each path is resolved through
		// getFullPath first.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				for (String path : filePaths) {
					File f = new File(getFullPath(context, path));
					if (f.exists()) {
						f.delete();
					}
				}
				return null;
			}

		}.execute("");
	}

	/**
	 * 删除文件夹，如果有文件夹的话
	 * 
	 * @param path
	 * @return
	 */
	public static boolean deleteDirectory(File path) {
		// Deletes contents depth-first, and only the result of deleting the top path is returned.
		// A plain file is deleted directly, and a null listing returns true without deleting the
		// directory.
		if (path.exists() && path.isDirectory()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds. The sample size is outWidth/width
	 * floored, with a minimum of 1, so width must be positive. For 3000 and 640 it is 4, giving a
	 * bitmap about 750 wide. Returns null when decoding fails.
	 */
	public static Bitmap getBitmapFromImage(Context context, String path, int width) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, bmpFactoryOptions);
		int scaleFactor = Math
				.max(bmpFactoryOptions.outWidth / width, 1);

		bmpFactoryOptions.inSampleSize = scaleFactor;
		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, bmpFactoryOptions);
	}
	
	public static Bitmap getBitmapExactImage(Context context, String path, int width) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, bmpFactoryOptions);
		int scaleFactor = Math
				.max(bmpFactoryOptions.outWidth / width, 1);

		bmpFactoryOptions.inSampleSize = scaleFactor;
		bmpFactoryOptions.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, bmpFactoryOptions);
		
		// After the second decode, outWidth holds the sampled width, so this scales the sampled
		// bitmap to exactly width.
		float scaleWidth = (float) width / bmpFactoryOptions.outWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap resizeBitmap = Bitmap.createBitmap(bmp, 0, 0, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight, matrix,
				false);
		if(bmp != null && bmp.isRecycled()) {
			bmp.recycle();
		}
		return resizeBitmap;
	}

	/**
	 * Re-encodes at falling quality while the size divided by 1024 exceeds 100, so anything under
	 * 103424 bytes is accepted. The first pass in the loop repeats quality 100, then 90, down to
	 * 10. The output can still be larger if quality 10 is not enough.
	 */
	public static void compressImage(Bitmap image, String filePath) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100 && options > 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10; // 每次都减少10
		}
		FileOutputStream fos = null;
		try {
			// Overwrites filePath; I/O failures are only printed.
			fos = new FileOutputStream(filePath);
			baos.writeTo(fos);
			baos.flush();
			fos.flush();
			baos.close();
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Joins lines with no separator, so line breaks are dropped; returns "" on any error.
	 */
	public static String getFromAssets(final Context context, String fileName) {
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String result = "";
			while ((line = bufReader.readLine()) != null)
				result += line;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Copies the asset to cnrelonlinewww/filename in the background. Because the path already
	 * contains the folder, getFullPath does not add it twice. Failures are only logged.
	 */
	public static void copyAssetsFile(final Context context,final String filename) {
		final AssetManager assetManager = context.getAssets();
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(filename);
					File outFile = new File(getFullPath(context, "cnrelonlinewww" + File.separator + filename));
					out = new FileOutputStream(outFile);
					StringUtils.copyStream(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
		        return null;
			}
			
		}.execute("");
        
    }

}
