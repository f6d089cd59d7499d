package se.solbetec.appdrive.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.DeviceHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

/****************************************************************************
 * Detects the phone orientation from accelerometer readings.
 */
public class DetectorOrientation extends BroadcastReceiver implements SensorEventListener {
    
    private static final String TAG = DetectorOrientation.class.getSimpleName();
    static int instanceCount = 0;

    /**
     * Static, so all instances share it and the last startIfEnabled or register call wins;
     * handleSensorEvent reads it.
     */
    static Context appContext;

    /*
     * Time of the last orientation evaluation.
     * It is used to collect somewhat stable data.
     */
    private long lastChangeTime = System.currentTimeMillis();

    /*
     * Gravity vector isolated by the low-pass filter.
     */
    private float[] gravity = { 0, 0, 0 };

    /*
     * Acceleration vector with gravity removed.
     */
    private float linearAcceleration[] = { 0, 0, 0 };

    private AppAdmin.BTEvent lastEvent = null;

    /*
     * Index of this instance among all created instances.
     */
    int instanceIndex = 0;


    /**
     * Store the current phone orientation
     * @param context android context
     * @param state current orientation
     */
    private static void saveState(final Context context, OrientationState state) {
        // Stored as the ordinal in text form, so reordering the OrientationState constants changes
        // the meaning of saved values.
        PreferenceStore.putString(context, "gOrientationState2Key", 
        		Integer.toString(state.ordinal()));
    }


    /**
     * Default constructor
     */
    public DetectorOrientation () {
        this.instanceIndex = instanceCount;
        instanceCount++;
    }


    /**
     * Process sensor notifications.
     * @param event
     */
    private synchronized void handleSensorEvent(final SensorEvent event) {
        
        /*
         * Get the accelerometers
         */
        float a = event.values[0];
        // a, b and c are overwritten with the filtered gravity before they are used.
        float b = event.values[1];
        float c = event.values[2];
  
        // Same default as isExpectedOrientation and startIfEnabled; keep the three in step.
        String defaultValue = "1";
        String value = PreferenceStore.getString(appContext, 
                "gBtOrientation3Key", defaultValue);
        
        OrientationState deviceOrientation = null;

        // Each reading moves the gravity estimate 20% toward the raw value. From 0 with a steady
        // 9.8 it gives 1.96, then 3.53, and first passes cmax on the sixth reading (9.8 * (1 -
        // 0.8^6) = 7.23).
        final float alpha = 0.8f;
        // Threshold in m/s². An axis must carry more than 7 of gravity's ~9.8, which is a tilt
        // within about 44 degrees of that axis.
        float cmax = 7f;

        /*
         * Isolate the force of gravity with the low-pass filter.
         */
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        /*
         * Remove the gravity contribution with the high-pass filter.
         */
        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];
        

        long currentTime = System.currentTimeMillis();
        
        // Orientation is classified at most once per 5000 ms. The filter above still runs on every
        // event, so the reading uses the settled gravity.
        if ((currentTime - lastChangeTime) > 5000) {
            lastChangeTime = currentTime;

            // Classification uses the filtered gravity rather than the raw values, so a short
            // shake does not change the orientation.
            a = gravity[0];
            b = gravity[1];
            c = gravity[2];
            
            
            // The first match wins: standing, then face up or down, then either sign on the a
            // axis. Anything below 7 on every checked axis gives None.
            if (b > cmax) { // standing up
                deviceOrientation = OrientationState.Standing;
            } else if (c > cmax) { // on a table
                deviceOrientation = OrientationState.Face_up;
            } else if (c < -cmax) {
                deviceOrientation = OrientationState.Face_down;
            } else if (a > cmax) { // axis a is reversed...
                deviceOrientation = OrientationState.Horizontal;
            } else if (a < -cmax) {
                deviceOrientation = OrientationState.Horizontal;
            } else {
                deviceOrientation = OrientationState.None;
            }
        }
  
        // Still null when the 5000 ms window has not passed.
        if (deviceOrientation == null) {
            return;
        }
        
        // Compares against the persisted state rather than a field, so the None saved by register
        // also counts as a previous state.
        OrientationState oldState = loadState(DetectorOrientation.appContext);
        if (oldState.ordinal() == deviceOrientation.ordinal()) {
            // device orientation has not changed since last check.
            return;
        }
        
        // Saved before dispatching, so isExpectedOrientation already sees the new state during
        // dispatch.
        saveState(appContext, deviceOrientation);
        
        // A non-numeric preference or an index outside OrientationState.all() throws here, on the
        // sensor callback.
        int index = Integer.parseInt(value);
        OrientationState expectedState = OrientationState.all()[index];

        if (deviceOrientation.ordinal() == expectedState.ordinal()) {
            // Send this only on change
            AppAdmin.BTEvent orientationEvent = AppAdmin.BTEvent.EVENT_EXPECTED_ORIENTATION_ON;
            // Dispatches only when the ON/OFF result differs from the last one sent; register sets
            // lastEvent to null, so the first result always goes out.
            if (lastEvent == null || (lastEvent != orientationEvent)) {
                AppAdmin.getInstance().dispatchEvent(appContext, orientationEvent);
                lastEvent = orientationEvent;
            }
        } else {
            // Send this only on change
            AppAdmin.BTEvent orientationEvent = AppAdmin.BTEvent.EVENT_EXPECTED_ORIENTATION_OFF;
            if (lastEvent == null || (lastEvent != orientationEvent)) {
                AppAdmin.getInstance().dispatchEvent(appContext, orientationEvent);
                lastEvent = orientationEvent;
            }
        }
    }


    /**
     * Check if the device has been rotated to an position matching profile
     * preferences.
     * @param context android context
     * @return <code>true</code> if user flipped the phone to
     *     enter an "expected orientation".
     */
    public static boolean isExpectedOrientation(final Context context) {

        String defaultValue = "1";
        String value = PreferenceStore.getString(context, 
                "gBtOrientation3Key", defaultValue);
        OrientationState expectedState;
        int index = Integer.parseInt(value);
        expectedState = OrientationState.all()[index];

        OrientationState currentState = loadState(context);
        boolean match;

        // Ordinal 0 is excluded, so an expected value of 0 never matches.
        match = expectedState.ordinal() != 0
              && expectedState.ordinal() == currentState.ordinal();

        return match;
    }


    /**
     * Load the latest know state of the devices orientation.
     * @param context android context
     */
    private static OrientationState loadState(final Context context) {
        // With nothing saved, ordinal 0 is returned.
        String result = PreferenceStore.getString(context, 
                "gOrientationState2Key", "0");
        int ordinal = Integer.parseInt(result);
        return OrientationState.all()[ordinal];
    }

    /**
     * Will activate accelerometer sensors IFF it is enabled in admin page.
     * <p>
     * Usualy called from service and when user modifies settings.
     *
     * @param context an android application context
     */
    public final void startIfEnabled(final Context context) {
        appContext = context;  
        String value = PreferenceStore.getString(context, 
                "gBtOrientation3Key", "1");
        int ordinal = Integer.parseInt(value);
        
        // Check if all detection has been temporarily suspended.
        boolean  disabled = PreferenceStore.getBoolean(context, 
                "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);

        // Only when an orientation other than None is expected and detection is not suspended.
        if (OrientationState.None.ordinal() != ordinal && !disabled) {
            boolean available = DeviceHelper.isSensorAvailable(Sensor.TYPE_ACCELEROMETER, context);
            // register is only called when the sensor is available. On failure the preference is
            // rewritten to None, so later calls skip registration until the user chooses an
            // orientation again.
            if (!available || !register(context)) {
                // Turn orientation detection off when the accelerometer cannot be used
                Logger.warn(TAG, "200414::TYPE_ACCELEROMETER detector not supported");
                PreferenceStore.putString(context, "gBtOrientation3Key", 
                        Integer.toString(OrientationState.None.ordinal()));
            }
        }
    }

    /**
     * Start listening to accelerometer notifications.
     *
     * @param context an application context
     * @return <code>true</code> if the listener was registered
     */
    public final boolean register(final Context context) {

        // Set before any check, so it changes even when registration fails.
        appContext = context;
        boolean success = false;
        if (!DeviceHelper.isSensorAvailable(Sensor.TYPE_ACCELEROMETER, context)) {
            success = false;
        } else {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // lastEvent and the stored state are reset only on this branch, where the listener
            // gets registered.
            if (sensorManager == null) {
                Logger.warn(TAG, "200410::enable()" +
                        "TYPE_ACCELEROMETER not supported");
                success = false;
            } else {
                // Start with null to force head notification
                lastEvent = null;
                // Start with PHONE STATE NONE
                saveState(context, OrientationState.None);
                // Start listening to accelerometer sensors.
                // Enables periodic accelerometer notifications.
                //   SensorManager.SENSOR_DELAY_NORMAL
                //   SensorManager.SENSOR_DELAY_UI
                //   SensorManager.SENSOR_DELAY_GAME
                //   SensorManager.SENSOR_DELAY_FASTEST
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
                success = true;
            }
        }
        return success;
    }

    /**
     * Stop listening to accelerometer sensor notifications.
     *
     * @param context an application context
     */
    public final boolean unregister(final Context context) {
        boolean success = false;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger.warn(TAG, "200412::disable()" +
                    "Sensors not supported");
            success = false;
        } else {
            try {
                int sensorType = Sensor.TYPE_ACCELEROMETER;
                // Exceptions are ignored; success is true whenever a SensorManager exists, even if
                // nothing was registered.
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(sensorType));
            } catch (Exception e) {
            }
            success = true;
        }
        return success;
    }


    /**
     * Stop orientation detection.
     */
    public final void stop(final Context context) {
        // The result of unregister is ignored.
        this.unregister(context);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Catch delayed events.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".endsWith(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
            if (bundle != null) {
                String s = bundle.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.valueOf(s));
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // handleSensorEvent is synchronized, so the events of one instance are processed one at a
        // time.
        this.handleSensorEvent(event);
    }

}
