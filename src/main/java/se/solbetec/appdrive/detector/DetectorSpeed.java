package se.solbetec.appdrive.detector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

/**
 * GPS speed sensor.
 * <p>
 * If speed is over the speed limit, an EVENT_OVER_SPEED_LIMIT_ON event is sent.
 */
public class DetectorSpeed extends BroadcastReceiver {

    private static final String TAG = DetectorSpeed.class.getSimpleName(); 

    static int instanceCount = 0;

    /*
     * Android context.
     */
    Context context;

    /*
     * Timestamp (elapsedRealtime) of the last location notification
     */
    long lastFixTime;

    /*
     * Last location notification.
     */
    Location lastLocation;

    AppAdmin.BTEvent lastEvent = null;

    boolean gpsFixed = false;

    /**
     * Index of this instance among all created instances.
     */
    int instanceIndex = 0;
    
    LocationListener locationListener;

    GpsStatus.Listener gpsStatusListener;

    /**
     * Constructor
     */
    public DetectorSpeed () {
        this.instanceIndex = instanceCount;
        instanceCount++;
        // Built once per instance, so stop() removes the same listener objects that start()
        // registered.
        locationListener = new SpeedLocationListener(this);
        gpsStatusListener = new SpeedGpsStatusListener(this);
    }

    /**
     * Check if the last registered speed is above allowed limit 
     * (or a low speed is pending).
     * 
     * @param context an application context.
     * @return <code>true</code> if current speed is above speed limit
     */
    public static boolean isOverSpeedLimitPending(Context context) {
        // A pending low-speed event counts as still over the limit, until the delayed alarm fires
        // or cancelDelayedEvent clears the flag.
        boolean isOver;
        if (PreferenceStore.getBoolean(context, 
                "gPendingLowSpeedKey", false)) {
            isOver = true;
        } else {
            isOver = isLastSpeedOverLimit(context);
        }
        return isOver;
    }

    /**
     * Check if a low speed event is pending.
     * 
     * @param context
     * @return <code>true</code> if a low speed event is pending
     */
    public static boolean isPendingLowSpeed(Context context) {
        boolean isLow = false;
        if (PreferenceStore.getBoolean(context, 
                "gPendingLowSpeedKey", false)) {
            isLow =true;
        }
        return isLow;
    }

    /**
     * Check if current speed is too high
     * 
     * @param context an application context
     * @return <code>true</code> if speed is above speed limit
     */
    private static boolean isLastSpeedOverLimit(Context context) {
        boolean tooFast = false;
        String limit = PreferenceStore.getString(context, 
                "gBtSpeedKey",
                "30");
        int speedLimit;
        
        try {
            speedLimit = Integer.parseInt(limit);
        } catch (NumberFormatException e) {
            // An unparseable limit becomes 0, so any positive last speed counts as too fast.
            speedLimit = 0;
            Logger.warn(TAG, "250066::isLastSpeedOverLimit()" +
                    "Failed e=" + e);
        }
        
        String value = PreferenceStore.getString(context, 
                "gLastSpeedKey", "0");

        // "999" marks that no speed reading has been received yet
        if (!"999".equals(value)) {
            int lastSpeed;
            try {
                lastSpeed = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unparseable last speed becomes 0, which is never over a non-negative limit.
                lastSpeed = 0;
                Logger.warn(TAG, "250069::isLastSpeedOverLimit()" +
                        "Failed e=" + e);
            }
            // Strictly greater: a speed equal to the limit is not over it.
            if (lastSpeed > speedLimit) {
                tooFast = true;
            }
        }

        return tooFast;
    }

    /**
     * Cancel all delayed events for this class.
     * 
     * @param context
     */
    final void cancelDelayedEvent(Context context) {
        Class<?> caller = this.getClass();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Class, action and request code 0 must match the PendingIntent built in
        // SpeedLocationListener for cancel to find the alarm. Extras play no part in PendingIntent
        // matching.
        Intent intent = new Intent(context, caller);
        intent.setAction("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(operation);
        // Clears the pending flag together with the alarm, so isPendingLowSpeed is false
        // afterwards.
        PreferenceStore.putBoolean(context, "gPendingLowSpeedKey", false);
    }

    /**
     * Check if GPS sensors should be turned on.
     */
    public final void startIfEnabled(Context context) {
        this.context = context;
        String limitText = PreferenceStore.getString(context, 
                "gBtSpeedKey", "30");
        // Check if all detection has been suspended
        boolean  disabled = PreferenceStore.getBoolean(context, 
                "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);

        // Only the exact text "0" turns speed detection off.
        if (!"0".equals(limitText) && !disabled) {
            start(context);
        }
    }

    /**
     * Start sensor notfications
     * 
     * @param context an application context.
     */
    public final void start(Context context) {
        // The order matters. "999" makes isLastSpeedOverLimit report not over until the first
        // fix. Any alarm left from an earlier run is then cancelled, before lastEvent is cleared
        // so the next reading dispatches.
        this.context = context;
        
        // The last known speed must be cleared here.
        PreferenceStore.putString(context, "gLastSpeedKey", "999");

        // reset state
        this.cancelDelayedEvent(context);

        // start with null to force head notification
        lastEvent = null;
        
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        locationManager.getBestProvider(criteria, true);
        
        // Force onLocationChanged to receice events every 10 second...
        int timeInMillis = 10000;
        // Minimum distance 0, so updates are not held back while stationary; the minimum time is
        // 10000 ms.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                timeInMillis, 0, locationListener);

        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    /**
     * Stop sensor notifications.
     * @param context an application context
     */
    public final void stop(Context context) {
        // gLastSpeedKey is left as it is, so the last stored speed survives stopping.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
        this.cancelDelayedEvent(context);
    }


    public final void stopAndListProviders(Context context) {
        this.stop(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String s : locationManager.getAllProviders()) {
        }
        for (String s : locationManager.getProviders(true)) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".endsWith(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
            if (bundle != null) {
                String s = bundle.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
                // The alarm and the pending flag are cleared before dispatching, so handlers
                // already see no pending low speed.
                this.cancelDelayedEvent(context);
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.valueOf(s));
            }
        }
    }

}
