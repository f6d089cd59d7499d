/*
 * Device hardware helpers: a fixed vibration pulse through the Vibrator service, and a check of
 * whether any sensor of a given type exists.
 */
package se.solbetec.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.List;

public class DeviceHelper {
	private final static String TAG = DeviceHelper.class.getSimpleName();
	
	/**
	 * Vibrate for 300 milliseconds.
	 * 
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void vibrate(Context context) {
		// Get instance of Vibrator from current Context

		Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Uses the single-duration vibrate call, 300 ms, hence the deprecation suppression.
		vb.vibrate(300L);
	}
	
	static final public boolean isSensorAvailable(int sensorType, Context context) {
		boolean result = false;
		
		SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A missing SensorManager or an empty sensor list both give false with a logged warning;
		// only a non-empty list for the type gives true.
		if (sensorMgr == null) {
			String reason ="200422::isSensorAvailble()Sensormanager not supported";
			Logger.warn(TAG, reason);
		} else {
			List<Sensor> sensors = sensorMgr.getSensorList(sensorType);
			if (sensors == null || sensors.size() <= 0) {
				String reason ="200424::isSensorAvailble()Sensor not supported sensorType=" + sensorType;
				Logger.warn(TAG, reason);
			} else {
				result = true;
			}
		}
		
		return result;
		
	}
}
