/*
 * Robolectric tests that start the service, deliver one condition's event the way Android would,
 * and check two things: a status broadcast went out, and the status notification's text switched
 * between the ok and not-ok strings. Setup switches every condition off so only the one under test
 * can change the result, and each test ends by stopping the service. Alarms, sensors, location
 * fixes and broadcasts are driven through shadows, and the main looper is idled after each so
 * queued work runs before the assertions.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.idle;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.startService;
import static se.solbetec.appdrive.TestDevice.store;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

import se.solbetec.apprite.R;

/** Job 13: each detector's event, delivered as Android delivers it, reaches AppAdmin's handling. */
@RunWith(RobolectricTestRunner.class)
public class ConditionEventsTest {

    @After
    public void stop() {
        // Stopping in @After keeps one test's running service out of the next test's broadcasts
        // and notification.
        TestDevice.stopService();
    }

    @Before
    public void onlyTheConditionUnderTest() {
        TestDevice.sensorsAndGps();
        // Speed and orientation are lists whose "0" means off, as ConditionRuleTest also relies
        // on; the booleans switch the remaining conditions off.
        store("gBtDisableDevicesKey", false, "gBtHeadsetKey", false, "gBtChargingKey", false,
                "gBtSpeedKey", "0", "gBtClosenessKey", false, "gBtOrientation3Key", "0");
    }

    /** True when READ_STATUS went out since the last call, which then forgets it. */
    static boolean statusSent() {
        // OR-ing over every broadcast makes any READ_STATUS count, even among others. Clearing
        // afterwards means a second call right away returns false.
        boolean sent = false;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            sent |= "se.solbetec.apprite.READ_STATUS".equals(intent.getAction());
        }
        shadowOf(app()).clearBroadcastIntents();
        return sent;
    }

    /** The status notification's ticker: conditions ok or not ok. */
    static String statusTicker() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 144144. It is null when none is shown, and then
        // callers' endsWith would throw.
        Notification status = shadowOf(manager).getNotification(144144);
        // The text extra is what gets compared; String.valueOf turns a missing one into the string
        // "null", so endsWith simply fails.
        return status == null ? null : String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String ok() {
        return app().getString(R.string.ticker_text_conditions_ok);
    }

    static String notOk() {
        return app().getString(R.string.ticker_text_conditions_nok);
    }

    static void wait(int seconds) {
        // idleFor advances the looper's clock by the given seconds and runs whatever falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The pending alarm, due the given seconds from now, goes off: its broadcast is sent. */
    static void fireAlarm(int seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Checks that the alarm is due that many seconds from now within 1000 ms, so
        // fireAlarm(600) accepts a trigger time 599 to 601 seconds ahead.
        assertEquals(System.currentTimeMillis() + seconds * 1000L, alarm.triggerAtTime, 1000);
        try {
            // Sending the alarm's PendingIntent delivers the broadcast the alarm manager would
            // send when it goes off.
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Idling runs the receiver, so its effects are visible to the assertions that follow.
        idle();
    }

    static void send(Intent intent) {
        // Broadcast delivery is queued on the main looper, so idle is needed before anything is
        // asserted.
        app().sendBroadcast(intent);
        idle();
    }

    @Test
    public void headsetPlugInAndOut() {
        store("gBtHeadsetKey", true);
        startService();
        // Discards the broadcasts sent while the service started, so the assertion below sees only
        // those from the plug event.
        statusSent();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // ConditionRuleTest shows the rule reads AudioManager's wired headset flag, so the flag is
        // set to match before the plug broadcast.
        audio.setWiredHeadsetOn(true);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(statusSent());
        // endsWith allows other text before the ok string in the notification.
        assertTrue(statusTicker().endsWith(ok()));

        audio.setWiredHeadsetOn(false);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(notOk()));

        // option switched off while the detector still listens: nothing is reported
        store("gBtHeadsetKey", false);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Writing the key directly runs no change listener, so the detector stays registered; the
        // option is evidently checked again when the event arrives.
        assertFalse(statusSent());
    }

    @Test
    public void powerConnectedAndDisconnected() {
        store("gBtChargingKey", true);
        startService();
        statusSent();
        // The sticky battery intent is set first because BatteryState reads EXTRA_PLUGGED from it;
        // the connect broadcast alone would leave the old plugged value.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(ok()));

        // Plugged 0 reads as no power source in BatteryState.isPowerConnected.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(notOk()));
    }

    static void drive(float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(metresPerSecond);
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix carries the
        // current time on both clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void speedOverLimitThenUnderWithDelayedAlarm() {
        // Limit 30 km/h, and a 600 s wait before a low speed counts, the same 600 fireAlarm checks
        // below.
        store("gBtSpeedKey", "30", "gBtSpeedDelayKey", "600");
        startService();
        statusSent();
        drive(8.9f); // 32.04 km/h: over the limit only when the fraction is kept
        // Truncating 8.9 to 8 m/s first would give 28.8 km/h, under the limit; the stored "32" is
        // the km/h value cut to a whole number.
        assertEquals("32", prefs().getString("gLastSpeedKey", null));
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(ok()));

        wait(11);    // the next fix, 10 s on
        drive(2);    // 7 km/h: slow, but the delay keeps it pending
        assertFalse(statusSent());
        assertTrue(prefs().getBoolean("gPendingLowSpeedKey", false));
        // While the low speed is pending the conditions still hold, so checkConditionsForService
        // reports true until the alarm fires.
        assertTrue(AppAdmin.checkConditionsForService(app()));

        fireAlarm(600);
        assertTrue(statusSent());
        // The read defaults to true, so a missing key would also fail this check; only a stored
        // false passes.
        assertFalse(prefs().getBoolean("gPendingLowSpeedKey", true));
        assertTrue(statusTicker().endsWith(notOk()));
    }

    static void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        // The builder wraps the values in an event for that sensor, and the shadow sends it to
        // every listener registered for it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        idle();
    }

    @Test
    public void proximityNearThroughDelayedAlarmAndFreeAtOnce() {
        store("gBtClosenessKey", true);
        startService();
        statusSent();
        // A reading of 0 is near, and with no delay key stored the change waits for an alarm due 3
        // s ahead instead of being reported.
        sense(Sensor.TYPE_PROXIMITY, 0f);
        assertFalse(statusSent());
        fireAlarm(3);
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(notOk()));

        // A reading of 5 is free and is reported at once, with no alarm.
        sense(Sensor.TYPE_PROXIMITY, 5f);
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(ok()));

        store("gBtClosenessDelayInSec", "0");          // near at once, with no alarm
        sense(Sensor.TYPE_PROXIMITY, 0f);
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(notOk()));
    }

    static void hold(float x, float y, float z) {
        // readings settle through the filter, and one is judged once 5 s have passed
        for (int i = 0; i < 12; i++) {
            // Real time passes, 5.1 s, just over the 5 s window, and only before the twelfth
            // reading, so the earlier eleven only settle the filter.
            if (i == 11) {
                try {
                    Thread.sleep(5100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            sense(Sensor.TYPE_ACCELEROMETER, x, y, z);
        }
    }

    @Test
    public void orientationReachedAndLeft() {
        store("gBtOrientation3Key", "1");   // standing
        startService();
        statusSent();
        // Gravity of 9.8 along y is the device upright, matching the standing entry stored above.
        hold(0, 9.8f, 0);
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(ok()));
        hold(0, 0, 9.8f);                   // face up
        assertTrue(statusSent());
        assertTrue(statusTicker().endsWith(notOk()));
    }

    @Test
    public void bluetoothConnectedAndDisconnected() {
        // Bluetooth connections are judged under the headset option, so that key is switched on
        // for this test.
        store("gBtHeadsetKey", true);
        startService();
        statusSent();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The shadow's name is what the app saves as the connected device's name.
        shadowOf(car).setName("Car kit");
        // EXTRA_DEVICE carries the device, so the receiver can read its name.
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertTrue(statusSent());
        assertTrue(prefs().getBoolean("gBtConnectedStateKey", false));
        assertEquals("Car kit", prefs().getString("gBtConnectedToDeviceKey", null));
        assertTrue(statusTicker().endsWith(ok()));

        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertTrue(statusSent());
        // A default of true means only a stored false passes.
        assertFalse(prefs().getBoolean("gBtConnectedStateKey", true));
        assertTrue(statusTicker().endsWith(notOk()));
    }
}
