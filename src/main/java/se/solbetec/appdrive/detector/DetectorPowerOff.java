/*
 * Turns power-disconnect broadcasts into an EVENT_POWER_OFF dispatch through AppAdmin, and replays
 * delayed events whose name arrives in a bundle extra. startIfEnabled registers the receiver only
 * when the charging preference is on and detection is not suspended. stop unregisters it and
 * discards the exception that unregisterReceiver throws when the receiver is not registered.
 * isOnBattery is a static helper that inverts BatteryState.isPowerConnected.
 */
package se.solbetec.appdrive.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.PreferenceStore;

/**
 * Receives POWER_DISCONNECTED messages.
 */
public class DetectorPowerOff extends BroadcastReceiver {

    private static final String TAG = DetectorPowerOff.class.getSimpleName();

    public static final Boolean DEFAULT_ENABLED = true;

    /**
     * Return <code>true</code> if phone is running on battery.
     * 
     * @param context application context with power manager
     */
    public static boolean isOnBattery(Context context) {
        boolean onPower = BatteryState.isPowerConnected(context);
        
        return !onPower;
    }

    /**
     * Register this receiver.
     * 
     * @param context
     */
    public final void startIfEnabled(Context context) {
        // Check if detector is even enabled
        boolean enabled = PreferenceStore.getBoolean(context, 
                "gBtChargingKey", OptionMenuPreferences.DEFAULT_CHARGING);
        // Check if all detection has been temporarily suspended.
        boolean  disabled = PreferenceStore.getBoolean(context, 
                "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);

        // Both preferences must agree. With charging on but gBtDisableDevicesKey true, the
        // receiver stays unregistered and no power-off events are produced.
        if (enabled && !disabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            context.registerReceiver(this, filter);
        }
    }

    /**
     * Unregister BroadcastReceiver
     * 
     * @param context an application context
     */
    public final void stop(Context context) {
        // Any exception is dropped, so calling stop twice, or before startIfEnabled registered the
        // receiver, has no effect beyond the call.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {}
    }


    /**
     * Receiver callback
     * 
     * @param context
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The registered filter holds only ACTION_POWER_DISCONNECTED. The delayed action is
        // compared with equals, and its bundle string is turned back into a BTEvent by name, so it
        // must be a constant's name().
        if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.EVENT_POWER_OFF);
        } else if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".equals(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
            if (bundle != null) {
                String s = bundle.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.valueOf(s));
            }
        }
    }
}
