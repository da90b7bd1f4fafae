// Stand-in for the ShareSDK social sharing library's entry class: sharing here goes through
// Android's own share chooser (see OnekeyShare), which needs no set-up, so both calls do nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
