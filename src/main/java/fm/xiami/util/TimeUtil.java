/*
 * Formats durations as zero-padded minutes and seconds; minutes do not roll over into hours.
 */
package fm.xiami.util;

public class TimeUtil {
	/**
	 * pattern receives the padded minutes and seconds as two strings. With "%s:%s", 125 gives
	 * "02:05" and 3725 gives "62:05".
	 */
	public static String formatToMMSS(long totalSeconds, String pattern) {
		String formatted = "";
		int minutes = (int) (totalSeconds / 60);
		int seconds = (int) (totalSeconds % 60);

		formatted = String.format(pattern, minutes < 10 ? "0" + minutes
				: String.valueOf(minutes), seconds < 10 ? "0" + seconds
				: String.valueOf(seconds));

		return formatted;
	}
	
	public static String formatToPlayTime(long millisec) {
		// Milliseconds are truncated to whole seconds, so 59999 gives "00:59".
		int sec = (int) (millisec / 1000);
		int second = sec % 60;
		int minute = sec / 60;

		return String.format("%s:%s", minute < 10 ? "0" + minute
				: String.valueOf(minute), second < 10 ? "0" + second
				: String.valueOf(second));
	}
}
