/*
 * Gives a one-off, synchronous read of the power state, with no receiver left registered.
 */
package se.solbetec.appdrive.detector;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the charging state from the sticky battery broadcast.
 */
public class BatteryState {

    /**
     * True when the last battery broadcast names a power source; false without one.
     */
    public static boolean isPowerConnected(Context context) {
        // Passing a null receiver registers nothing and only returns the last sticky intent, or
        // null if none was sent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
