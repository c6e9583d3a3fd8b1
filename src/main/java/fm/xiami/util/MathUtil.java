/*
 * Clamps a float or int into [min, max]; when min > max, min wins, so clip(5, 10, 2) returns 10.
 */
package fm.xiami.util;

public class MathUtil {
	public static float clip(float in, float min, float max) {
		return Math.max(min, Math.min(in, max));
	}
	
	public static int clip(int in, int min, int max) {
		return Math.max(min, Math.min(in, max));
	}
}
