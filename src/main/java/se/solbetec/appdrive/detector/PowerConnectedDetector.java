package se.solbetec.appdrive.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.PreferenceStore;

/**
 * Receives POWER_CONNECTED messages.
 */
public class PowerConnectedDetector extends BroadcastReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = PowerConnectedDetector.class.getSimpleName();

    /**
     * Start depending on preference state
     * 
     * @param context an application context
     */
    public final void startIfEnabled(Context context) {
        boolean enabled = PreferenceStore.getBoolean(context, 
                "gBtChargingKey", OptionMenuPreferences.DEFAULT_CHARGING);
        // Check if all detection has been temporarily suspended.
        boolean  disabled = PreferenceStore.getBoolean(context, 
                "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);

        // Uses the same gBtChargingKey as DetectorPowerOff, so the connect and disconnect
        // detectors are switched together.
        if (enabled && !disabled) {
            register(context);
        }
    }

    /***
     * Register
     * 
     * @param context an application context for registering receiver
     */
    public final void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        context.registerReceiver(this, filter);
    }

    /***
     * Unregister broadcast receiver
     * 
     * @param context an application context
     */
    public final void unregister(Context context) {
        // Same as stop(): exceptions are ignored, so unregistering twice does nothing.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {}
    }

    /**
     * Disconnect receiver
     * 
     * @param context
     */
    public final void stop(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {}
    }


    /**
     * Process POWER_CONNECTED message.
     * @param context
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only POWER_CONNECTED is handled; any other action, including a delayed event, is
        // ignored.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.EVENT_POWER_ON);
        }
    }
}
