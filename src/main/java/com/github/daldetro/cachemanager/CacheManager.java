package com.github.daldetro.cachemanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.talvevio.utils.StringUtils;

/**
 * JSON text kept in the app's private cache directory, one file per key. The system may clear
 * that directory when storage runs low, so a read can always miss.
 */
public class CacheManager {
	private static CacheManager instance;
	private File dir;

	private CacheManager(Context context) {
		dir = context.getCacheDir();
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Throws when the key has no entry or its entry is not a JSON object.
	 */
	public JSONObject readJSONObject(String key) throws CacheTransactionException {
		try {
			FileInputStream in = new FileInputStream(new File(dir, key));
			try {
				return new JSONObject(StringUtils.convertStreamToString(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d(Constants.Tag, Constants.readExceptionAlert + ": " + key);
			throw new CacheTransactionException(Constants.readExceptionAlert, e);
		} catch (JSONException e) {
			throw new CacheTransactionException(Constants.readExceptionAlert, e);
		}
	}

	public void write(JSONObject json, String key) throws CacheTransactionException {
		write(json.toString(), key);
	}

	public void write(String json, String key) throws CacheTransactionException {
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.d(Constants.Tag, Constants.writeExceptionAlert + ": " + key);
			throw new CacheTransactionException(Constants.writeExceptionAlert, e);
		}
	}
}
