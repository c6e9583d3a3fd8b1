/*
 * Two stateless helpers: one checks whether a Service class is among the services the
 * ActivityManager reports as running, and the other renders a byte count as a short readable size.
 */
package fm.xiami.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

public class CommonUtil {

	public static <T extends Service> boolean isServiceRunning(Class<T> service, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
				// Services are matched by fully qualified class name.
				if (service.getName().equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static String toReadableSize(long size) {
		String h;

		if (size < 1024) {
			h = size + " B";
		} else {
			// z is the power of 1024 the size reaches. For 1536, log(1536)/log(1024) is about
			// 1.06, so z is 1, the unit is K and the text is "1.5 KB".
			int z = (int) ((Math.log(size) / Math.log(1024)));
			final String units = "KMGTPE";
			String unit = String.valueOf(units.charAt(z - 1));
			h = String.format("%.1f %sB", size / Math.pow(1024, z), unit);
		}
		return h;
	}
}
