/*
 * Classifies the active connection, and keeps running totals of bytes the app received over Wi-Fi
 * and mobile in the private preferences file "LIBRARY". saveTrafficStats must be called
 * repeatedly. Each call adds the bytes received since the previous call to whichever network type
 * that previous call recorded, then stores the current type, byte count and boot estimate for the
 * next call. getTrafficStatsBytes reads the totals, and cleanTrafficStats resets them.
 */
package fm.xiami.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Pair;

public class NetworkUtil {
	
	public static final int CONNECT_NONE = 0;
	public static final int CONNECT_WIFI = 1;
	public static final int CONNECT_MOBILE = 2;
	public static final int CONNECT_WIMAX = 3;
	public static final int CONNECT_UNKNOWN = 4;
	
	/**
	 * Returns CONNECT_NONE unless the active network is in the CONNECTED state. WiMAX gets its own
	 * code here, although isConnectMobileNetwork counts it as mobile.
	 */
	public final static int getConnectState(Context ctx) {
		int res = CONNECT_NONE;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();
		
		if (ani != null && ani.getState() == NetworkInfo.State.CONNECTED) {
			int type = ani.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				res = CONNECT_WIFI;
			} else if (type == ConnectivityManager.TYPE_WIMAX) {
				res = CONNECT_WIMAX;
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				res = CONNECT_MOBILE;
			} else {
				res = CONNECT_UNKNOWN;
			}
		} else {
			res = CONNECT_NONE;
		}
		
		return res;
	}
	
	/**
	 * True for WiMAX, or for a mobile network whose subtype is in the listed set. Other mobile
	 * subtypes and all other network types return false.
	 */
	public final static boolean isConnectMobileNetwork(Context ctx) {
		boolean res = false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();
        if (ani != null && ani.isConnected()) {
        	if (ani.getType() == ConnectivityManager.TYPE_WIMAX) {
        		return true;
        	}
        	// The subtype is read only when the active network is the mobile one. The listed
        	// subtypes are the ones treated as mobile.
        	if (ani.getType() == ConnectivityManager.TYPE_MOBILE) {
        		int sub = ani.getSubtype();
        		Log.d("mobile subtype:"+sub);
        		if (sub == TelephonyManager.NETWORK_TYPE_EVDO_0
        				|| sub == TelephonyManager.NETWORK_TYPE_EVDO_A
        				|| sub == TelephonyManager.NETWORK_TYPE_EVDO_B
        				|| sub == TelephonyManager.NETWORK_TYPE_HSDPA
        				|| sub == TelephonyManager.NETWORK_TYPE_HSPA
        				|| sub == TelephonyManager.NETWORK_TYPE_HSUPA
        				|| sub == TelephonyManager.NETWORK_TYPE_UMTS
        				|| sub == TelephonyManager.NETWORK_TYPE_EDGE
        				|| sub == TelephonyManager.NETWORK_TYPE_CDMA) {
        			return true;
        		}
        	}
        } 
		
		return res;
	}
	
	private static final String FILE_SHARE_PERFERENCES = "LIBRARY";
	private static final String KEY_STAT_WIFI_BYTES = "key_stat_wifi_bytes";
	private static final String KEY_STAT_MOBILE_BYTES = "key_stat_mobile_bytes";
	private static final String KEY_LAST_CLEAN = "key_last_clean";
	private static final String KEY_LAST_NETWORK_TYPE = "key_last_network_type";
	private static final String KEY_LAST_UID_RX_BYTES = "key_last_uid_rx_bytes";
	private static final String KEY_LAST_BOOT_TIME = "key_last_boot_time";
	
	/**
	 * The first element is the Wi-Fi total and the second the mobile total, each -1 if never
	 * saved. The last-clean time is 0 when absent.
	 */
	public static Pair<long[], Long> getTrafficStatsBytes(Context ctx) {
		long[] counts = new long[2];
		
		SharedPreferences sp = ctx.getSharedPreferences(
				FILE_SHARE_PERFERENCES,
				Context.MODE_PRIVATE);
		
		counts[0] = sp.getLong(KEY_STAT_WIFI_BYTES, -1);
		counts[1] = sp.getLong(KEY_STAT_MOBILE_BYTES, -1);
		long lastCleanTime = sp.getLong(KEY_LAST_CLEAN, 0);
		
		return new Pair<long[], Long>(counts, lastCleanTime);
	}
	
	/**
	 * Zeroes both totals and stamps the clean time. The stored byte baseline is kept, so the next
	 * save adds only the bytes received since the previous save.
	 */
	public static void cleanTrafficStats(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(
				FILE_SHARE_PERFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(KEY_LAST_CLEAN, System.currentTimeMillis());
		editor.putLong(KEY_STAT_MOBILE_BYTES, 0);
		editor.putLong(KEY_STAT_WIFI_BYTES, 0);
		editor.commit();
	}
	
	public static void saveTrafficStats(Context ctx) {
		// TrafficStats is only available from API 8 onward.
		if (Build.VERSION.SDK_INT <= 7) {
			return;
		}
		int uid = ctx.getApplicationInfo().uid;
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		SharedPreferences sp = ctx.getSharedPreferences(FILE_SHARE_PERFERENCES, Context.MODE_PRIVATE);
		long lastSavedBytes = sp.getLong(KEY_LAST_UID_RX_BYTES, 0);
		// Now minus uptime gives an estimate of the boot time. If the stored estimate differs by
		// more than 10 s, a reboot is assumed, and because the per-uid counter restarted, the
		// baseline drops to 0 and the whole current count is taken as the delta.
		long cur_boot = System.currentTimeMillis() - SystemClock.uptimeMillis();
		long last_boot = sp.getLong(KEY_LAST_BOOT_TIME, cur_boot);
		if (Math.abs(last_boot - cur_boot) > 10000) {
			lastSavedBytes = 0;
		}

		long wifi = sp.getLong(KEY_STAT_WIFI_BYTES, 0);
		long mobile = sp.getLong(KEY_STAT_MOBILE_BYTES, 0);
		int status = sp.getInt(KEY_LAST_NETWORK_TYPE, -1);
		
		long cur_bytes = TrafficStats.getUidRxBytes(uid);
		long delta_bytes = cur_bytes - lastSavedBytes;
		
		// The delta goes to the network type saved at the previous call, since those bytes arrived
		// while that network was active. For example, a baseline of 5,000,000 and a current count
		// of 5,300,000 with WIFI stored adds 300,000 to wifi. A stored -1 or any other type drops
		// the delta.
		if (status == ConnectivityManager.TYPE_WIFI) {
			wifi += delta_bytes;
		} else if (status == ConnectivityManager.TYPE_MOBILE
				|| status == ConnectivityManager.TYPE_WIMAX
				|| status == ConnectivityManager.TYPE_MOBILE_DUN
				|| status == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| status == ConnectivityManager.TYPE_MOBILE_MMS
				|| status == ConnectivityManager.TYPE_MOBILE_SUPL) {
			mobile += delta_bytes;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		if (!sp.contains(KEY_LAST_CLEAN)) {
			// When no clean has happened yet, the clean time is first set to the boot estimate.
			editor.putLong(KEY_LAST_CLEAN, System.currentTimeMillis() - SystemClock.uptimeMillis());
		}
		// The current type is stored for the next call to use, or -1 when there is no active
		// network.
		editor.putInt(KEY_LAST_NETWORK_TYPE, info == null ? -1 : info.getType());
		editor.putLong(KEY_LAST_UID_RX_BYTES, cur_bytes);
		editor.putLong(KEY_LAST_BOOT_TIME, cur_boot);
		editor.putLong(KEY_STAT_MOBILE_BYTES, mobile);
		editor.putLong(KEY_STAT_WIFI_BYTES, wifi);
		editor.commit();
	}
}
