/*
 * Helpers that put the Robolectric device into the state a test needs and read back what the app
 * did. A test sets up the device first (sensorsAndGps, serviceRunning, store), then starts the app
 * with startService or an activity, drains the main looper with idle, and checks registrations
 * with receives and listens. Every test runs in one JVM, so state left by an earlier test must be
 * cleared. That state is the static ServiceController, the detectors held by AppAdmin's singleton,
 * and static fields cleared by reflection through forget and forgetRingtones.
 */
package se.solbetec.appdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import se.solbetec.util.AudioHelper;

/** The device's part in the tests: the running-services list and the stored settings. */
public final class TestDevice {

    /**
     * Fetched on every call rather than stored, so each test gets the Application that Robolectric
     * built for it.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps no running-services list, so the test says whether AppService runs. */
    public static void serviceRunning(boolean running) {
        // When running is false an empty list is installed, which replaces any AppService entry an
        // earlier call left.
        List<RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = new ComponentName(app(), AppService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** A device with a proximity sensor (5 cm range), an accelerometer and GPS. */
    public static void sensorsAndGps() {
        // Features and sensors are set separately: the features answer hasSystemFeature checks,
        // while the SensorManager must also hold Sensor objects for lookups by type to find them.
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * The controller from the last startService, kept so that stopService can destroy it; it is
     * null when no service started here is running.
     */
    private static ServiceController<AppService> running;

    /**
     * Starts AppService as startService does, with the START_SERVICE intent. The tests share one
     * JVM where a device would start a fresh process, so what an earlier test left in the app's
     * singleton is stopped first.
     */
    public static ServiceController<AppService> startService() {
        AppAdmin.getInstance().stopDetectors(app());
        // create then startCommand replays the lifecycle in order: onCreate, then onStartCommand
        // with flags 0 and start id 1.
        running = Robolectric.buildService(AppService.class,
                new Intent("se.solbetec.android.START_SERVICE")).create().startCommand(0, 1);
        // Building the service does not add it to the running-services list, so it is listed by
        // hand; code that asks whether AppService runs then sees it.
        serviceRunning(true);
        return running;
    }

    /** Stops a service the test started, so that the app's singletons start clean next time. */
    public static void stopService() {
        // With no started service, or on a second call, nothing happens, because of the null check
        // and the reset.
        if (running != null) {
            running.destroy();
            running = null;
        }
    }

    /**
     * True when a receiver registered at run time matches the action; contains compares with
     * equals, so pass the same detector instance the app registered.
     */
    public static boolean receives(String action, BroadcastReceiver receiver) {
        return shadowOf(app()).getReceiversForIntent(new Intent(action)).contains(receiver);
    }

    /**
     * Tells whether the listener is registered with the SensorManager for any sensor.
     */
    public static boolean listens(SensorEventListener listener) {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).hasListener(listener);
    }

    /**
     * Runs the tasks queued on the main looper, such as broadcast deliveries and posted messages,
     * until none is due.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device starts each app process afresh, while here one JVM runs them all: the ringtone
     * manager that AudioHelper keeps for its process is dropped after a test that used ringtones.
     */
    public static void forgetRingtones() throws ReflectiveOperationException {
        forget(AudioHelper.class, "ringtoneManager");
    }

    /** Drops a process-wide singleton, as the start of a new process would. */
    public static void forget(Class<?> owner, String field) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on owner itself, so a wrong name throws
        // NoSuchFieldException. Passing null as the instance works only for a static field.
        Field singleton = owner.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** A content provider of the device's that only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as loaded; the write methods answer null or
         * zero rows, so a subclass has only query to write.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The app's default SharedPreferences, which the tests both seed and read back.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Stores key/value pairs: Boolean values as booleans, the rest as strings. */
    public static void store(Object... pairs) {
        // Arguments come as key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. Example:
        // store("a", true, "b", 30) puts the boolean a=true and the string b="30".
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            } else {
                editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        // commit writes synchronously, so a screen opened right after reads the new values.
        editor.commit();
    }
}
