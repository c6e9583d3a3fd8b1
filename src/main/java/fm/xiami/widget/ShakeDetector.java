/*
 * On start, registers with the accelerometer; stop unregisters. A reading counts as a shake when
 * its length differs from gravity by more than the threshold and it comes more than a second after
 * the last counted shake. Each listener is then told, in registration order.
 */
package fm.xiami.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer and tells each registered listener when the phone is shaken.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/**
	 * Acceleration, beyond gravity, that counts as a shake.
	 */
	private static final float SHAKE_THRESHOLD = 1.5f * SensorManager.GRAVITY_EARTH;

	/**
	 * Shakes closer together than this count as one.
	 */
	private static final long SHAKE_INTERVAL_MILL = 1000;

	private final SensorManager mSensorManager;
	private final List<OnShakeListener> mListeners = new ArrayList<OnShakeListener>();
	/**
	 * Starts at 0, so the first shake after creation is reported.
	 */
	private long mLastShakeTime = 0;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		// Skips a listener that is already registered, so each listener gets one call per shake.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * @throws UnsupportedOperationException when the phone has no accelerometer
	 */
	public void start() {
		// A missing SensorManager is handled the same way as a missing sensor.
		Sensor sensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A false result from registerListener also throws, so start either registers successfully
		// or fails.
		if (sensor == null
				|| !mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
			throw new UnsupportedOperationException("no accelerometer");
		}
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Subtracting gravity makes a phone at rest read about 0. For example, a reading of length
		// 25 gives about 15.2, which is above the threshold of about 14.7.
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
		long now = System.currentTimeMillis();
		if (force > SHAKE_THRESHOLD && now - mLastShakeTime > SHAKE_INTERVAL_MILL) {
			mLastShakeTime = now;
			// Loops over a copy, so a listener may register or unregister from inside onShake.
			for (OnShakeListener listener : new ArrayList<OnShakeListener>(mListeners)) {
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
