/*
 * Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt): events are dropped
 * and there is no online configuration.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * No online configuration exists, so every parameter is unset.
	 */
	public static String getConfigParams(Context context, String key) {
		return null;
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, int count) {
	}
}
