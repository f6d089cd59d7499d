/*
 * Turns proximity-sensor readings into EVENT_CLOSENESS_IS_NEAR and EVENT_CLOSENESS_IS_FREE events
 * for AppAdmin, with an optional delay before a near reading counts. enable or enableSensor must
 * run first, because they store the context and register this object as the sensor listener. A
 * near reading either dispatches at once or schedules an alarm that comes back to onReceive as a
 * delayed-event broadcast. A far reading cancels that alarm and dispatches IS_FREE.
 * gClosenessFreeStateKey follows the result: it goes false when a near event is dispatched and
 * returns to true whenever the alarm is cancelled or the sensor is enabled or reset.
 */
package se.solbetec.appdrive.detector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.util.Calendar;

import se.solbetec.util.AppInfo;
import se.solbetec.util.DeviceHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;
import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppAdmin.BTEvent;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;

public class DetectorCloseness extends BroadcastReceiver implements SensorEventListener {
	private static final String TAG = DetectorCloseness.class.getSimpleName();
	public static final Boolean DEFAULT_ON = true;
	static int instanceCount = 0;
	float nearThreshold = 0;
	/**
	 * Replaced by the sensor's maximum range in enableSensor; readings below half of it count as
	 * near.
	 */
	float maxRange = 1;
	/**
	 * Set by enable or enableSensor. Sensor callbacks use it, so one of them must run first.
	 */
	Context context;
	private BTEvent lastEvent = null;
	int instanceId = 0;

	public DetectorCloseness() { super(); instanceId = instanceCount; instanceCount++; }

	///////////////////////////////////////////
	/////  Callback
	///////////////////////////////////////////
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		onProximityChanged(event);
	}
	private synchronized void onProximityChanged(SensorEvent event) {
		boolean isNear = false;
		// A reading below half the maximum range counts as near: with a range of 5 cm, 2.4 is near
		// and 2.5 is not.
		if (event.values[0] < maxRange/2) { isNear = true; }

		if (isNear) {
			// Check delay
			int delayValue = AppInfo.parseIntOr(PreferenceStore.getString(context, "gBtClosenessDelayInSec", "3"));
			if (delayValue == 0) {
				cancelDelayedEvent(context);
				PreferenceStore.putBoolean(context, "gClosenessFreeStateKey", false);
				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_CLOSENESS_IS_NEAR);
			}
			else {
		    	// The alarm uses request code 0 and FLAG_UPDATE_CURRENT, so a later near reading
		    	// replaces the earlier alarm rather than adding a second one.
		    	cancelDelayedEvent(this.context); // cancel any previous event

		    	// Create delayed event
				String iEventName = BTEvent.EVENT_CLOSENESS_IS_NEAR.name();
				Intent intent = new Intent(context, DetectorCloseness.class);
				intent.setAction("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME");
				Bundle b = new Bundle();
				b.putString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME", iEventName);
				intent.putExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME", b);
		    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        Calendar calendar = Calendar.getInstance();
		        calendar.setTimeInMillis(System.currentTimeMillis());
		        // The alarm fires delayValue seconds from now, for example 3 s after the reading
		        // with the default, and RTC_WAKEUP wakes the device for it.
		        calendar.add(Calendar.SECOND, delayValue);
		        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
		} else {
			// Cancel the delayed event
			cancelDelayedEvent(context);
			
			// Every far reading dispatches IS_FREE, even when the previous reading was also far.
			BTEvent freeEvent = BTEvent.EVENT_CLOSENESS_IS_FREE;
			AppAdmin.getInstance().dispatchEvent(context,  freeEvent);
			lastEvent = freeEvent;
		}
	}
	
	///////////////////////////////////////////
	/////  onReceive(...)
	///////////////////////////////////////////
	@Override
	public void onReceive(Context context, Intent intent) {
    	if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".equals(intent.getAction())) {
    		Bundle b = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
    		if (b != null) {
    			String eventName = b.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
    			// The free flag goes false only when the delayed near event arrives, so a far
    			// reading before then leaves it true.
    			PreferenceStore.putBoolean(context, "gClosenessFreeStateKey", false);

    			// The bundle carries the enum's name(), so valueOf gives back the same constant.
    			BTEvent event = BTEvent.valueOf(eventName);
    			AppAdmin.getInstance().dispatchEvent(context, event);
    		}
    	}
	}
	
	
	///////////////////////////////////////////
	/////  enable
	///////////////////////////////////////////
	public final void enable(Context context) {
		this.context = context;
		
		boolean closeness = PreferenceStore.getBoolean(context, "gBtClosenessKey", OptionMenuPreferences.DEFAULT_CLOSENESS);
		boolean btDisabled = PreferenceStore.getBoolean(context, "gBtDisableDevicesKey", OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
		if (closeness && !btDisabled) {
			boolean hasProximitySensor = DeviceHelper.isSensorAvailable(Sensor.TYPE_PROXIMITY, context);
			boolean enableSensorSuccess = true;
			if (hasProximitySensor) {
				// Without a proximity sensor, or if registration fails, the gBtClosenessKey
				// preference is set to false.
				enableSensorSuccess = enableSensor(context);
			}
			boolean sensorHasFailed = !hasProximitySensor || !enableSensorSuccess;
		
			if (sensorHasFailed) {
				Logger.warn(TAG, "200414::Closeness detector not supported");
				PreferenceStore.putBoolean(context, "gBtClosenessKey", false);
			}
		}
	}
	
	///////////////////////////////////////////
	/////  enableSensor
	///////////////////////////////////////////
	public final boolean enableSensor(Context context) {
		this.context = context;
		
		boolean hasSensor = DeviceHelper.isSensorAvailable(Sensor.TYPE_PROXIMITY, context);
		if (!hasSensor) {
			return false;
		} else {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			if (sm == null) {
				Logger.warn(TAG, "200410::enable()Sensors not supported");
				return false;
			} else {
				Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				
				float sensorMaxRange = sensor.getMaximumRange();
				
				sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

				this.maxRange = sensorMaxRange;
				// Resetting lastEvent and marking the state free makes each enablement start from
				// the far state.
				this.lastEvent = null;
				
				PreferenceStore.putBoolean(context, "gClosenessFreeStateKey", DEFAULT_ON);
				return true;
			}
		}
	}
	
	///////////////////////////////////////////
	/////  disable
	///////////////////////////////////////////
	public final boolean disableSensor(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm == null) {
			Logger.warn(TAG, "200412::disable()Sensors not supported");
			return false;
		} else {
			try {
				Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				// Any exception while unregistering is ignored, so disableSensor returns true
				// whenever a SensorManager exists.
				sm.unregisterListener(this, sensor);
			} catch(Exception e) {}
			return true;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	public final void reset(Context context) {
		disableSensor(context);
		PreferenceStore.putBoolean(context, "gClosenessFreeStateKey", DEFAULT_ON);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	private static void cancelDelayedEvent(Context iContext) {
		AlarmManager alarmManager = (AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(iContext, DetectorCloseness.class);
		intent.setAction("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME");
		// Built with the same component, action and request code as the scheduled alarm.
		// PendingIntent matching ignores extras, so this finds that alarm even without the bundle.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(iContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
        
		PreferenceStore.putBoolean(iContext, "gClosenessFreeStateKey", DEFAULT_ON);
    }

	public static boolean hasProximitySensor(Context context) {
		// Asks the package manager for the feature, while enable uses
		// DeviceHelper.isSensorAvailable.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
	}

	public static boolean isClosenessFree(Context context) {
		// True until a near event has been dispatched, and true again after the next cancel,
		// enable or reset.
		return PreferenceStore.getBoolean(context, "gClosenessFreeStateKey", DEFAULT_ON);
	}
}
