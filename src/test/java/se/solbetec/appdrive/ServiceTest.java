/*
 * Starts AppService through TestDevice with every condition and side feature switched on, then
 * checks what AppAdmin's singleton registered and that stopping undoes it. Receivers are checked
 * through TestDevice.receives and sensor listeners through listens. Location listeners, text to
 * speech, the foreground notification, the boot receivers' enabled state and the stopped-normally
 * flag are read from Robolectric shadows and preferences. The @After stops the service, so no
 * registration outlives a test.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.listens;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.receives;
import static se.solbetec.appdrive.TestDevice.startService;
import static se.solbetec.appdrive.TestDevice.store;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 12: the service starts what its settings ask for and undoes it all on stop. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @After
    public void stop() {
        TestDevice.stopService();
    }

    @Before
    public void everyConditionOn() {
        // The device gets its sensors and GPS before any test starts the service.
        TestDevice.sensorsAndGps();
        store("gBtDisableDevicesKey", false, "gBtHeadsetKey", true, "gBtChargingKey", true,
                "gBtSpeedKey", "30", "gBtClosenessKey", true, "gBtOrientation3Key", "1",
                "gBtTtsOnoffKey", true, "gBtNotificationRunningKey", true, "gBtVibrateKey", true);
    }

    /**
     * Reads the enabled setting the package manager keeps for a receiver component. The tests
     * expect the two boot receivers enabled while the service runs and disabled after it stops.
     */
    static int bootState(Class<?> receiver) {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), receiver));
    }

    @Test
    public void startRegistersDetectorsAndStopUndoesThem() {
        ServiceController<AppService> service = startService();
        AppAdmin admin = AppAdmin.getInstance();
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(receives(Intent.ACTION_HEADSET_PLUG, admin.headsetDetector));
        assertTrue(receives(Intent.ACTION_POWER_CONNECTED, admin.powerConnectedDetector));
        assertTrue(receives(Intent.ACTION_POWER_DISCONNECTED, admin.powerOffDetector));
        assertTrue(receives("android.intent.action.PHONE_STATE", admin.callIncomingDetector));
        assertTrue(listens(admin.closenessDetector));
        assertTrue(listens(admin.orientationDetector));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric reports 0 when startForeground was never called, so a match here shows the
        // service went foreground with the id asserted.
        assertEquals(144144, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootState(StartUpInternal.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootState(StartUpSdCard.class));
        // The stopped-normally flag is false while running and true after a regular stop.
        assertFalse(prefs().getBoolean("gServiceIsStoppedNormallyKey", true));

        // The detectors are kept before stopping so the checks below test the old instances,
        // whatever AppAdmin's fields hold afterwards.
        android.content.BroadcastReceiver headset = admin.headsetDetector;
        android.content.BroadcastReceiver call = admin.callIncomingDetector;
        android.hardware.SensorEventListener closeness = admin.closenessDetector;
        TestDevice.stopService();
        assertFalse(receives(Intent.ACTION_HEADSET_PLUG, headset));
        assertFalse(receives("android.intent.action.PHONE_STATE", call));
        assertFalse(listens(closeness));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootState(StartUpInternal.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootState(StartUpSdCard.class));
        assertTrue(prefs().getBoolean("gServiceIsStoppedNormallyKey", false));
        // A 300 ms vibration is the last one the stop leaves on the vibrator shadow.
        assertEquals(300, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void conditionsDisabledStartsOnlyTheCallDetector() {
        // With conditions disabled only the call detector is made. With the running notification
        // off the service never goes foreground, so the id stays 0.
        store("gBtDisableDevicesKey", true, "gBtNotificationRunningKey", false);
        ServiceController<AppService> service = startService();
        AppAdmin admin = AppAdmin.getInstance();
        assertNull(admin.headsetDetector);
        assertNull(admin.closenessDetector);
        assertTrue(receives("android.intent.action.PHONE_STATE", admin.callIncomingDetector));
        assertEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void createAfterBeingKilledRestartsDetectors() {
        store("gServiceIsStoppedNormallyKey", false);
        // Stops any detectors left from before, so the assertion shows that create alone
        // registered them again.
        AppAdmin.getInstance().stopDetectors(app());
        // Only create runs here, with no start command: with the flag stored as false, onCreate
        // itself restarts the detectors.
        ServiceController<AppService> restarted = Robolectric.buildService(AppService.class).create();
        assertTrue(receives(Intent.ACTION_HEADSET_PLUG, AppAdmin.getInstance().headsetDetector));
        restarted.destroy();
    }
}
