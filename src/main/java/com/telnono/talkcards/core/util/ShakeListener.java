package com.telnono.talkcards.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and tells its listener when the device is shaken: an acceleration
 * of more than SHAKE_THRESHOLD_GRAVITY times the earth's gravity, at most once every
 * SHAKE_INTERVAL_MS milliseconds.
 *
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

	private static final long SHAKE_INTERVAL_MS = 1000;

	private final SensorManager sensorManager;

	private OnShakeListener onShakeListener;

	/**
	 * Starts one interval in the past, so a shake at timestamp 0 already counts.
	 */
	private long lastShake = -SHAKE_INTERVAL_MS;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer never reports a shake.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	/**
	 * Stops listening to the accelerometer.
	 */
	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The length of the acceleration in units of g. At rest it is about 1, so passing 2.5
		// takes a real shake.
		float gForce = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// Event timestamps are in nanoseconds; this converts them to milliseconds to match the
		// interval.
		long now = event.timestamp / 1000000L;
		// A shake within the interval of the last counted one is dropped. lastShake moves only
		// when a shake counts, even with no listener set.
		if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShake >= SHAKE_INTERVAL_MS) {
			lastShake = now;
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
