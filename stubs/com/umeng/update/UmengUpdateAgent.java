/*
 * Stand-in for the Umeng update SDK (an analytics service, not rebuilt): every check finds no
 * update and tells the listener set, if any, so (code 1).
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private static final int NO_UPDATE = 1;

	private static UmengUpdateListener sListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		if (sListener != null) {
			sListener.onUpdateReturned(NO_UPDATE, null);
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
