/*
 * Turns each GPS location into a km/h reading, stores it for DetectorSpeed.isLastSpeedOverLimit
 * and the widget, and turns crossings of the limit into AppAdmin events. Above the limit it
 * dispatches EVENT_OVER_SPEED_LIMIT_ON once per change and cancels any pending delayed drop. Below
 * the limit it either dispatches EVENT_BELOW_SPEED_LIMIT_OFF at once, when the delay is 0, or,
 * right after an over-limit state, dispatches the pending event and sets an alarm. That alarm
 * later broadcasts EVENT_BELOW_SPEED_LIMIT_OFF to DetectorSpeed.onReceive. detector.lastEvent is
 * the shared memory that suppresses repeats, and start() resets it to null.
 */
package se.solbetec.appdrive.detector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Calendar;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.util.AppInfo;
import se.solbetec.util.PreferenceStore;

/**
 * Compares the GPS speed with the speed limit and sends speed events.
 */
final class SpeedLocationListener implements LocationListener {

    final DetectorSpeed detector;
    
    /**
     * Constructor
     * @param detectorSpeed
     */
    SpeedLocationListener(DetectorSpeed detectorSpeed) {
        detector = detectorSpeed;
    }

    @Override
    public final void onLocationChanged(Location location) {

        if (location == null) {
            // No coordinates
            return;
        }

        // This uses elapsedRealtime because SpeedGpsStatusListener subtracts lastFixTime from the
        // same clock for its 3000 ms test.
        detector.lastFixTime = SystemClock.elapsedRealtime();

        detector.lastLocation = location; 

        // Calculate speed in km/h
        int currentSpeedKmh = (int)(location.getSpeed() * 3600 / 1000);
        // The conversion above scales m/s before the cast: 8.9 m/s gives 32 km/h. The limit parse
        // below throws on non-numeric text rather than falling back.
        String speedText = String.valueOf(currentSpeedKmh);


        // Get speed limit
        int limitSpeedKmh = Integer.parseInt(PreferenceStore.getString(detector.context, 
                "gBtSpeedKey", "30"));

        // Store last adjusted spped
        PreferenceStore.putString(detector.context, "gLastSpeedKey", speedText);

        // Refresh speed info in widget if running.
        boolean serviceRunning = AppService.isServiceRunning(detector.context);
        WidgetProvider.refreshWidgets(detector.context, serviceRunning);

        if (currentSpeedKmh > limitSpeedKmh) {
            // Send this only on change
            AppAdmin.BTEvent overLimitEvent = AppAdmin.BTEvent.EVENT_OVER_SPEED_LIMIT_ON;
            if (detector.lastEvent == null || (detector.lastEvent != overLimitEvent)) {
                // Cancelling also clears gPendingLowSpeedKey. Without it, a drop and a quick rise
                // within the delay would still deliver a stale below-limit event later.
                detector.cancelDelayedEvent(detector.context);
                AppAdmin.getInstance().dispatchEvent(detector.context, overLimitEvent);
                detector.lastEvent = overLimitEvent;
            }
        } else {
            // Do not repeat
            if (detector.lastEvent == AppAdmin.BTEvent.EVENT_BELOW_SPEED_LIMIT_OFF) {
                // Once BELOW_OFF is recorded, whether sent or scheduled, further low readings do
                // nothing until the speed exceeds the limit again.
                return;
            }

            // Check if delay should be present
            String valueText = PreferenceStore.getString(detector.context, 
                    "gBtSpeedDelayKey", 
                    "600");
            int delay = AppInfo.parseIntOr(valueText);

            if (delay != 0) {
                // With a nonzero delay and lastEvent still null, as on a first low reading after
                // start(), nothing is dispatched and lastEvent stays null.
                if (detector.lastEvent == AppAdmin.BTEvent.EVENT_OVER_SPEED_LIMIT_ON) {
                    // delayed notification
                    PreferenceStore.putBoolean(detector.context, "gPendingLowSpeedKey", true);
                    AppAdmin.getInstance().dispatchEvent(detector.context, 
                    		AppAdmin.BTEvent.EVENT_BELOW_PENDING_SPEED_LIMIT_OFF);
                    Class<?> caller = detector.getClass();
                    Intent intent = new Intent(detector.context, caller);
                    intent.setAction("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME");
                    Bundle bundle = new Bundle();
                    bundle.putString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME", 
                            AppAdmin.BTEvent.EVENT_BELOW_SPEED_LIMIT_OFF.name());
                    intent.putExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME", bundle);
                    // The action, target class and request code 0 match the intent built in
                    // cancelDelayedEvent. Intent matching ignores extras, so that cancel finds
                    // this alarm.
                    PendingIntent operation = PendingIntent.getBroadcast(detector.context, 
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // For example, the default delay "600" puts the trigger ten minutes after the
                    // current wall-clock time, which is the clock RTC_WAKEUP expects.
                    calendar.add(Calendar.SECOND, delay);
                    long triggerTime = calendar.getTimeInMillis();

                    AlarmManager alarmManager = (AlarmManager) detector.context.getSystemService(Context.ALARM_SERVICE);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, operation);
                    // Recording BELOW_OFF now stops the 1019 guard from rescheduling on every low
                    // reading. The event itself arrives later through the alarm.
                    detector.lastEvent = AppAdmin.BTEvent.EVENT_BELOW_SPEED_LIMIT_OFF;
                    return;
                }
            } else {
                // whithout delay
                detector.lastEvent = AppAdmin.BTEvent.EVENT_BELOW_SPEED_LIMIT_OFF;
                // lastEvent is set before dispatch, and any alarm or pending flag from an earlier
                // delay setting is cleared.
                detector.cancelDelayedEvent(detector.context);
                AppAdmin.getInstance().dispatchEvent(detector.context, 
                		AppAdmin.BTEvent.EVENT_BELOW_SPEED_LIMIT_OFF);
                return;
            }
        }
    }
    
    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
