package com.zenrelix.callbox;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayDeque;

/**
 * Accelerometer listener: hearShake when most samples of the last half second accelerate hard,
 * faceDown once when the phone is laid on its face.
 */
public class ShakeDetector implements SensorEventListener {

	public interface Listener {
		void hearShake();
		void faceDown();
	}

	private static final int ACCELERATION_THRESHOLD = 13; // m/s^2 at the default sensitivity 1
	private static final long WINDOW_NS = 500000000L;
	private static final long MIN_WINDOW_NS = 250000000L;
	private static final int MIN_SAMPLES = 4;

	private final Listener listener;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>(); // {timestamp, accelerating}
	private int accelerating = 0;
	private int accelerationThreshold = ACCELERATION_THRESHOLD;
	private boolean isFaceDown = false;

	public ShakeDetector(Listener listener) {
		this.listener = listener;
	}

	/** PREF_SHAKE_SENSITIVITY: 0 low, 1 medium, 2 high. */
	public void setSensitivity(int level) {
		// Level 0 gives a threshold of 15 m/s^2, level 1 gives 13 and level 2 gives 11, so a
		// higher level needs a weaker shake.
		accelerationThreshold = ACCELERATION_THRESHOLD + 2 * (1 - level);
	}

	/** Returns false when the device has no accelerometer. */
	public boolean start(SensorManager sensorManager) {
		// Calling start again while registered does nothing, so the listener is never registered
		// twice.
		if (accelerometer != null) {
			return true;
		}
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			this.sensorManager = sensorManager;
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		return accelerometer != null;
	}

	public void stop() {
		if (accelerometer != null) {
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager = null;
			accelerometer = null;
		}
		samples.clear();
		accelerating = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float ax = event.values[0], ay = event.values[1], az = event.values[2];

		// Face down means z is below about -8.8 m/s^2 (0.9 g) while x and y stay under 2. faceDown
		// fires only on the change into that state.
		boolean down = az < -SensorManager.GRAVITY_EARTH * 0.9f && Math.abs(ax) < 2 && Math.abs(ay) < 2;
		if (down && !isFaceDown) {
			listener.faceDown();
		}
		isFaceDown = down;

		// The magnitude includes gravity (about 9.8 at rest), so the threshold sits above it.
		double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
		boolean accel = magnitude > accelerationThreshold;
		long ts = event.timestamp;
		// Each sample dropped from the window takes its flag out of the count, so accelerating
		// always matches the deque.
		while (!samples.isEmpty() && ts - samples.peekFirst()[0] > WINDOW_NS) {
			accelerating -= (int) samples.pollFirst()[1];
		}
		samples.addLast(new long[]{ts, accel ? 1 : 0});
		if (accel) {
			accelerating++;
		}
		// This needs at least 4 samples spanning 250 ms, with three quarters of them accelerating,
		// rounded up. For example, 5 samples need (15+3)/4 = 4.
		if (samples.size() >= MIN_SAMPLES && ts - samples.peekFirst()[0] >= MIN_WINDOW_NS
				&& accelerating >= (samples.size() * 3 + 3) / 4) {
			// The window is emptied, so the next shake must fill a new one.
			samples.clear();
			accelerating = 0;
			listener.hearShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
