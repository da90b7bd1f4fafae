/*
 * Shows a dialog listing the map's titles sorted by ascending key, and reports the key of the
 * tapped row after dismissing the dialog.
 */
package com.talvevio.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * A list of choices in a dialog, in key order. Picking one reports its key.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(Integer selection);
	}

	public static void show(Activity activity, HashMap<Integer, String> items,
			final OnMenuItemSelectedListener listener) {
		TreeMap<Integer, String> sorted = new TreeMap<Integer, String>(items);
		// The key list and the titles array share indices, so for {3:"C", 1:"A"} tapping row 1
		// reports 3.
		final ArrayList<Integer> keys = new ArrayList<Integer>(sorted.keySet());
		String[] titles = sorted.values().toArray(new String[sorted.size()]);

		new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.MenuItemSelectedEvent(keys.get(which));
			}
		}).show();
	}
}
