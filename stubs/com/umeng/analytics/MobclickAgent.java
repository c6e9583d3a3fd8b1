/*
 * Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt): events are dropped,
 * and the online configuration is the JVM's system properties named "umeng.<key>" (none set by
 * default), so that -Dumeng.upgrade=1 asks for the forced upgrade.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * The system property "umeng." + key, or null when it is not set.
	 */
	public static String getConfigParams(Context context, String key) {
		return System.getProperty("umeng." + key);
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, int count) {
	}
}
