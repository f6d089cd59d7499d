package se.solbetec.appdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The device's part in the tests: the running-services list and the stored settings. */
final class TestDevice {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps no running-services list, so the test says whether AppService runs. */
    static void serviceRunning(boolean running) {
        List<RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = new ComponentName(app(), AppService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Stores key/value pairs: Boolean values as booleans, the rest as strings. */
    static void store(Object... pairs) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            } else {
                editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        editor.commit();
    }
}
