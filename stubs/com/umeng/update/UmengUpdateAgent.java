/*
 * Stand-in for the Umeng update SDK (an analytics service, not rebuilt). The latest release is
 * the version code in the system property "umeng.version_code" (unset: there is none). A check
 * compares it with the app's own version code: a newer one is an update (code 0), anything else
 * is none (code 1). The result goes to the listener set, or with none set and auto popup on, an
 * update shows the update dialog.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UmengUpdateAgent {

	private static final int HAS_UPDATE = 0;
	private static final int NO_UPDATE = 1;

	private static UmengUpdateListener sListener;
	private static boolean sOnlyWifi = true;
	private static boolean sAutoPopup = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * With only-Wi-Fi set and the phone not on Wi-Fi, no check is made.
	 */
	public static void update(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (sOnlyWifi && (network == null || !network.isConnected()
				|| network.getType() != ConnectivityManager.TYPE_WIFI)) {
			return;
		}
		UpdateResponse response = null;
		String latest = System.getProperty("umeng.version_code");
		try {
			int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			int version = latest == null ? current : Integer.parseInt(latest.trim());
			if (version > current) {
				response = new UpdateResponse(version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (sListener != null) {
			sListener.onUpdateReturned(response != null ? HAS_UPDATE : NO_UPDATE, response);
		} else if (response != null && sAutoPopup) {
			showUpdateDialog(context, response);
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("Update")
				.setMessage("Version " + response.versionCode + " is available.")
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
