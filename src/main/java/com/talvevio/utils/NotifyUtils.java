/*
 * Posts auto-cancelling notifications with the default sound, which open an activity when tapped.
 * The same fixed tag is used in both posting and cancelling, so a notification can only be removed
 * by cancelNotify with its id.
 */
package com.talvevio.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalrito.www.R;

public class NotifyUtils {
	
	private Context context;
	private int icon;
	
	/**
	 * Uses ic_launcher as the small icon when none is given.
	 */
	public NotifyUtils(Context context) {
		this(context, R.drawable.ic_launcher);
	}
	public NotifyUtils(Context context, int icon) {
		super();
		this.context = context;
		this.icon = icon;
	}
	
	public void notify(int id, String title, String msg, Intent i) {
		NotificationManager nm = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);

        // Every call uses the same request code with FLAG_UPDATE_CURRENT. If the Intents are
        // filter-equal, the newest extras replace those held by earlier notifications.
        PendingIntent  contentIntent
                = PendingIntent.getActivity(context, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context).
                setContentTitle(title).
                setContentText(msg).
                setSmallIcon(icon).
                setContentIntent(contentIntent).
                getNotification();

        // Assignment replaces any flags the builder set instead of adding to them.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_SOUND;

        nm.notify("welrorio", id, n);
	}
	public static void cancelNotify(Context context,int id) {
		NotificationManager nm = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel("welrorio", id);
	}

}
