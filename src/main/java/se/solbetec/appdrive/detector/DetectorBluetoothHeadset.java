/*
 * Keeps the same shared Bluetooth preferences as DetectorBluetooth up to date from ACL,
 * adapter-state and headset-audio broadcasts, and dispatches ACL connect and disconnect events to
 * AppAdmin. onReceive splits on the platform version. From Honeycomb on it also handles
 * BluetoothHeadset audio changes through DetectorBluetooth's setters, while older versions get
 * only the ACL and adapter branches. isConnected and getConnectedDevice read back
 * gBtConnectedStateKey and gBtConnectedToDeviceKey, so they reflect whichever receiver wrote last.
 * Unlike DetectorBluetooth, this receiver never refreshes the widget.
 */
package se.solbetec.appdrive.detector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import se.solbetec.util.PreferenceStore;
import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppAdmin.BTEvent;

public class DetectorBluetoothHeadset extends BroadcastReceiver {
	private static final String TAG = DetectorBluetoothHeadset.class.getSimpleName();
	public static final Boolean DEFAULT_OFF = false;
	/**
	 * Incremented in the constructor; instanceId records the count at creation, starting from 0.
	 */
	static int instanceCount = 0;
	int instanceId = 0;

	public DetectorBluetoothHeadset() { super(); instanceId = instanceCount; instanceCount++; }
	
	public static boolean isConnected(Context context) {
		return PreferenceStore.getBoolean(context, "gBtConnectedStateKey", DetectorBluetoothHeadset.DEFAULT_OFF);
	}
	
	public static String getConnectedDevice(Context context) {
		// Returns the empty string when no name has been stored. After the adapter turns off, the
		// stored value is also the empty string.
		return PreferenceStore.getString(context, "gBtConnectedToDeviceKey", "");
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if (action != null) {
    		// Both version branches treat ACL and adapter broadcasts the same way; only the
    		// headset audio branch depends on this check.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();
    				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
    				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);
    				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STARTED);
    			} 
    			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
    					|| BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
    				// A disconnect request is treated as a completed disconnect: the flag goes
    				// false and the event is dispatched without waiting for
    				// ACTION_ACL_DISCONNECTED.
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();

    				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
    				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);

    				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STOPPED);
    			} 
    			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
    				Bundle b = intent.getExtras();
    				@SuppressWarnings("unused")
    				String previousState = DetectorBluetooth.stateName(b.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE));
    				// STATE_ON sets the flag true, and STATE_OFF sets it false and empties the
    				// device name; intermediate states change nothing.
    				Integer nStateInt = b.getInt(BluetoothAdapter.EXTRA_STATE);
    				@SuppressWarnings("unused")
    				String newState = DetectorBluetooth.stateName(nStateInt);
    				
    				switch(nStateInt) {
    				case BluetoothAdapter.STATE_ON:
    					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
    					break;
    				case BluetoothAdapter.STATE_OFF:
    					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
    					PreferenceStore.putString(context, "gBtConnectedToDeviceKey", "");
    					break;
    				default:
    					// ignore
    					break;
    				}
    			} 
    			else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
    				// -99 is the fallback when the extra is missing. It matches no case, so such
    				// an intent returns without writing anything.
    				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -99);
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				// A missing device gives a null name, which the STATE_AUDIO_CONNECTED case
    				// stores as it is.
    				String deviceName = device != null ? device.getName() : null;
					switch(state) {
					case BluetoothHeadset.STATE_AUDIO_CONNECTED:
						// Written through DetectorBluetooth's setters, which use the same two keys
						// as the ACL branches, so audio changes and ACL changes overwrite each
						// other.
						DetectorBluetooth.setConnectedState(context, true);
						DetectorBluetooth.setConnectedDevice(context, deviceName);
						break;
					case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
						// Device name is kept, so the disconnected device can still be shown
						DetectorBluetooth.setConnectedState(context, false);
						break;
					default:
						// Ignore this event
						return;
					}
    			}
    		} 
    		else {
    			// Below Honeycomb, headset audio changes are not handled, and any other unlisted
    			// action is dropped without logging.
    			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();

    				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
    				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);

    				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STARTED);
    			} 
    			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
    					|| BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				String deviceName = device.getName();

    				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
    				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);

    				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STOPPED);
    			} 
    			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
    				Bundle b = intent.getExtras();
    				@SuppressWarnings("unused")
    				String previousState = DetectorBluetooth.stateName(b.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE));
    				Integer nStateInt = b.getInt(BluetoothAdapter.EXTRA_STATE);
    				@SuppressWarnings("unused")
    				String newState = DetectorBluetooth.stateName(nStateInt);
    				
    				switch(nStateInt) {
    				case BluetoothAdapter.STATE_ON:
    					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
    					break;
    				case BluetoothAdapter.STATE_OFF:
    					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
    					PreferenceStore.putString(context, "gBtConnectedToDeviceKey", "");
    					break;
    				default:
    					// ignore
    					break;
    				}
    			} 
    		}
    	}
    }
}
