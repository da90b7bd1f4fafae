// Stand-in for ShareSDK's one-key share panel: show() hands the title, text and link to Android's
// ACTION_SEND chooser and reports through the ShareResultCallback on the UI thread. Only text is
// shared, so the image, notification, site and silent settings are accepted and not used.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class OnekeyShare {
	private String title;
	private String text;
	private String url;
	private ShareResultCallback callback;

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setResultCallback(ShareResultCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		String body = text == null ? "" : text;
		if (url != null && url.length() > 0 && !body.contains(url)) {
			body = body + " " + url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body);

		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		boolean started;
		if (send.resolveActivity(context.getPackageManager()) == null) {
			started = false;
		} else {
			try {
				context.startActivity(chooser);
				started = true;
			} catch (ActivityNotFoundException e) {
				started = false;
			}
		}

		final boolean success = started;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		});
	}
}
