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
 * This class listens to headset notifications.
 */
public class DetectorHeadset extends BroadcastReceiver {

    private static final String TAG = DetectorHeadset.class.getSimpleName();

    public static final Boolean DEFAULT_CONNECTED = false;

    /**
     * Shared by all instances and never decremented, so every new detector gets the next index.
     */
    static int instanceCount = 0;

    /*
     * Android context.
     */
    Context context;

    private AppAdmin.BTEvent lastEvent = null;
    
    /*
     * Index of this instance among all created instances.
     */
    int instanceIndex = 0;
    

    /**
     * Default constructor
     */
    public DetectorHeadset () {
        this.instanceIndex = instanceCount;
        instanceCount++;

    }

    /**
     * Start if "headset" preference is enabled
     * 
     * @param context an application context
     */
    public final void startIfEnabled(Context context) {
        // The context is kept even when the preferences below leave the receiver unregistered.
        this.context = context;
        // Check if checking of headset status is enabled
        // if so, start boradcast receiver.
        boolean headsetEnabled = PreferenceStore.getBoolean(context, 
                "gBtHeadsetKey", OptionMenuPreferences.DEFAULT_HEADSET);
        // Check if all detection has been temporarily suspended.
        boolean  disabled = PreferenceStore.getBoolean(context, 
                "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);

        // Registers only when the headset preference is on and the global suspend flag is off.
        if (headsetEnabled && !disabled) {
            register(context);
        }
    }

    /**
     * Register receiver for headset changes.
     * 
     * @param context an application context
     */
    public final void register(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state to onReceive.
        context.registerReceiver(this, intentFilter);

        // start with null to force head notification
        lastEvent = null;
        
        // initialize default headset state
        PreferenceStore.putBoolean(context, "gHeadsetConnectedStateKey",
                DEFAULT_CONNECTED);
    }


    /**
     * Exceptions are ignored, so calling this when the receiver is not registered does nothing.
     */
    public final void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {}
    }

    /**
     * Resets the stored connected state to DEFAULT_CONNECTED even when unregistering fails.
     */
    public final void unregisterAndReset(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {}
        // initialize default headset state
        PreferenceStore.putBoolean(context, "gHeadsetConnectedStateKey",
                DEFAULT_CONNECTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The delayed event name comes from a bundle; valueOf throws if it is missing or not a
        // BTEvent constant.
        if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".endsWith(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
            if (bundle != null) {
                String s = bundle.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.valueOf(s));
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A missing state gives -1, which matches neither branch, so nothing is stored or
            // dispatched.
            int state = intent.getIntExtra("state", -1);
            // state: 0 = plugged out; 1 = plugged in;
            // The flag is written before dispatching, so anything reading it during dispatch sees
            // the new state.
            if (state == 1) {
                PreferenceStore.putBoolean(context, "gHeadsetConnectedStateKey", true);
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.EVENT_HEADSET_ON);
            } else if (state == 0) {
                PreferenceStore.putBoolean(context, "gHeadsetConnectedStateKey", false);
                AppAdmin.getInstance().dispatchEvent(context, AppAdmin.BTEvent.EVENT_HEADSET_OFF);
            }
        }
    }
}
