/*
 * Turns readings from a single sensor into gesture codes for one client listener. registerListener
 * stores the listener, then registers the internal SensorEventListener at the fastest rate. Each
 * event's first value is cast to int and handed to the stored listener. unregisterListener
 * detaches the internal listener and clears the stored one, so gestures stop reaching the client.
 */
package com.galdador.android.os;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GestureManager {
	private SensorManager mSensorManager;
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// The cast truncates toward zero, e.g. 2.9f gives 2. The result is passed on without
			// any check against the GESTURE_* codes.
			int gesture = (int)event.values[0];


			if (mListener != null)
				mListener.onGestureChanged(gesture);
		}
	};
	private GestureListener mListener = null;

	public static final int GESTURE_UP = SensorEvent.FACE_N_SHAKE_EVENTS.FACE_N_SHAKE_AXIS_TOP.getValues();

	public static final int GESTURE_DOWN = SensorEvent.FACE_N_SHAKE_EVENTS.FACE_N_SHAKE_AXIS_BOTTOM.getValues();

	public static final int GESTURE_LEFT = SensorEvent.FACE_N_SHAKE_EVENTS.FACE_N_SHAKE_AXIS_LEFT.getValues();

	public static final int GESTURE_RIGHT = SensorEvent.FACE_N_SHAKE_EVENTS.FACE_N_SHAKE_AXIS_RIGHT.getValues();

	public static final int GESTURE_UNKNOWN = SensorEvent.FACE_N_SHAKE_EVENTS.FACE_N_SHAKE_AXIS_UNK.getValues();

	public interface GestureListener {
		public void onGestureChanged(int gesture);
	}

	/**
	 * Constructor
	 */
	public GestureManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerListener(GestureListener listener) {
		// The listener is stored before registration so the first event already finds it; calling
		// this again replaces it.
		mListener = listener;
		// vendor-specific sensor type 32
		Sensor sensor = mSensorManager
				.getDefaultSensor(32);
		mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void unregisterListener() {
		mSensorManager.unregisterListener(mSensorEventListener);
		mListener = null;
	}
}
