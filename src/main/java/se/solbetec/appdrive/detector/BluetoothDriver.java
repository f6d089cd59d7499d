/*
 * Turns the Bluetooth adapter on or off when a delayed-event broadcast arrives. onReceive reads
 * the event name from the bundle inside the intent and matches it through BluetoothEvent.parse,
 * then gets the adapter through getAdapter. Handling the turn-off event also resets the shared
 * gPendingTurnOffBluetoothKey preference.
 */
package se.solbetec.appdrive.detector;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

public class BluetoothDriver extends BroadcastReceiver {
	private static final String TAG = BluetoothDriver.class.getSimpleName();
	public static final Boolean DEFAULT_OFF = false;
	
	/**
	 * Returns null on a device without Bluetooth and logs a warning; each caller checks for null
	 * before using the adapter.
	 */
	private static BluetoothAdapter getAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Logger.warn(TAG, "150020::getBlueToothAdapter()Device have no bluetooth device");
		}
		
		return adapter;
	}
	

	// =============================================================================
	//BroadcastReceiver for Turn-on BT and Turn-off BT
    @Override
    public void onReceive(Context context, Intent intent) {
    	if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".equals(intent.getAction())) {
    		Bundle b = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
    		if (b != null) {
    			String event = b.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
    			if (BluetoothEvent.parse(event).equals(BluetoothEvent.EVENT_TURN_ON_BLUETOOTH)) {
    	    		BluetoothAdapter bt = BluetoothDriver.getAdapter();
    	    		if (bt != null) {
    	    			if (!bt.isEnabled()) {
            				bt.enable();
            			}
    	    			// Discovery is requested right after enable is asked for, whether or not
    	    			// the adapter was already on.
    	    			bt = BluetoothDriver.getAdapter();
	    	    		if (bt != null) {
	    	    			bt.startDiscovery();
	    	    		}
    	    		}
    	    	} 
    	    	else if (BluetoothEvent.parse(event).equals(BluetoothEvent.EVENT_TURN_OFF_BLUETOOTH)) {
    	    		BluetoothAdapter bt = BluetoothDriver.getAdapter();
    	    		if (bt != null) {
    	    			if (bt.isEnabled()) {
    	    				bt.disable();
    	    			}
    	    		}
    	    		
    	    		// Runs even when there is no adapter, so the pending turn-off flag is cleared
    	    		// whenever this event is handled.
    	    		PreferenceStore.putBoolean(context, "gPendingTurnOffBluetoothKey", false);
    	    	}
    		}
    	}
    }
}
