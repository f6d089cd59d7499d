/*
 * Tracks Bluetooth connection state in shared preferences and forwards Bluetooth and delayed
 * events to AppAdmin. onReceive is the entry point for all broadcasts. Delayed-event intents
 * become a BTEvent by name and are dispatched. ACL connect and disconnect broadcasts write
 * gBtConnectedStateKey and gBtConnectedToDeviceKey, dispatch an event and refresh the widget,
 * while adapter on/off changes update the same keys. The static setters and isConnected use those
 * keys too, and DetectorBluetoothHeadset reads and writes them as well, so both receivers see each
 * other's writes. stateName gives other receivers readable text for adapter state codes.
 */
package se.solbetec.appdrive.detector;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;
import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppAdmin.BTEvent;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;

public class DetectorBluetooth extends BroadcastReceiver {
	private static final String TAG = DetectorBluetooth.class.getSimpleName();
	public static final Boolean DEFAULT_OFF = false;
	/**
	 * Counts constructed receivers; each new instance takes the current count as its instanceId,
	 * so the first gets 0 and the second 1.
	 */
	static int instanceCount = 0;
	int instanceId = 0;

	public DetectorBluetooth() { super(); instanceId = instanceCount; instanceCount++; }

    /**
     * Any code not matched by a case, such as -1, returns "unknown".
     */
    public static String stateName(int state) {
    	String toreturn = "unknown";
    	switch(state) {
    	case BluetoothAdapter.STATE_CONNECTED:
    		toreturn = "StateConnected";
    		break;
    	case BluetoothAdapter.STATE_CONNECTING:
    		toreturn = "StateConnecting";
    		break;
    	case BluetoothAdapter.STATE_DISCONNECTED:
    		toreturn = "StateDisconnected";
    		break;
    	case BluetoothAdapter.STATE_DISCONNECTING:
    		toreturn = "StateDisconnecting";
    		break;
    	case BluetoothAdapter.STATE_OFF:
    		toreturn = "StateOff";
    		break;
    	case BluetoothAdapter.STATE_ON:
    		toreturn = "StateOn";
    		break;
    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
    		toreturn = "StateOff";
    		break;
    	case BluetoothAdapter.SCAN_MODE_NONE:
    		toreturn = "StateOff";
    		break;
    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
    		toreturn = "StateOff";
    		break;
    	case BluetoothAdapter.STATE_TURNING_OFF:
    		toreturn = "StateTurningOff";
    		break;
    	case BluetoothAdapter.STATE_TURNING_ON:
    		toreturn = "StateTurningOn";
    		break;
    	}
    	return toreturn;
    }

    //=============================================================================
    //  CONNECTION
    public static void setConnectedDevice(Context context, String device) {
    	PreferenceStore.putString(context, "gBtConnectedToDeviceKey", device);
    }
    
    public static void setConnectedState(Context context, boolean connected) {
    	PreferenceStore.putBoolean(context, "gBtConnectedStateKey", connected);
    }
    
	public static boolean isConnected(Context context) {
		// False when the key has never been written, because DEFAULT_OFF is the fallback.
		return PreferenceStore.getBoolean(context, "gBtConnectedStateKey", DetectorBluetooth.DEFAULT_OFF);
	}

	//==============================================================================
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".equals(action)) {
				Bundle b = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
				if (b != null) {
                    String eventName = b.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
                    // The stored name must match a BTEvent constant exactly; Enum.valueOf throws
                    // for a null or unknown name, so the event is never dispatched in that case.
                    BTEvent event =  BTEvent.valueOf(eventName);
                    AppAdmin.getInstance().dispatchEvent(context, event);
				}
			} 
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// ignored
			} 
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();
				
				// State is written before the event is dispatched, so handlers of
				// EVENT_BT_ACL_CONNECTION_STARTED already see connected=true and the new device
				// name.
				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);

				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STARTED);
				// The widget is refreshed after the dispatch so that it shows the state just
				// written.
				OptionMenuPreferences.refreshWidget(context);
			} 
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();

				PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
				// The name of the device that just disconnected is stored rather than cleared, so
				// it stays readable after the flag turns false.
				PreferenceStore.putString(context, "gBtConnectedToDeviceKey", deviceName);

				AppAdmin.getInstance().dispatchEvent(context, BTEvent.EVENT_BT_ACL_CONNECTION_STOPPED);
				OptionMenuPreferences.refreshWidget(context);
			} 
			else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				// ignored
			} 
			else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// ignored
			} 
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// ignored
			} 
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// ignored
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Bundle b = intent.getExtras();
				// EXTRA_STATE holds the adapter's new state. Only STATE_ON and STATE_OFF change
				// the stored values, so the turning-on and turning-off states leave them as they
				// are.
				int nStateInt = b.getInt(BluetoothAdapter.EXTRA_STATE);
				
				switch(nStateInt) {
				case BluetoothAdapter.STATE_ON:
					// The adapter coming on marks the shared flag connected even before any device
					// has connected.
					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", true);
					OptionMenuPreferences.refreshWidget(context);
					break;
				case BluetoothAdapter.STATE_OFF:
					PreferenceStore.putBoolean(context, "gBtConnectedStateKey", false);
					// The adapter going off sets the device name to the empty string as well as
					// clearing the flag.
					PreferenceStore.putString(context, "gBtConnectedToDeviceKey", "");
					OptionMenuPreferences.refreshWidget(context);
					break;
				default:
					// ignore
					break;
				}
			}
			else if ("android.bluetooth.a2dp.action.SINK_STATE_CHANGED".equals(action)) {
				Bundle b = intent.getExtras();
				b.describeContents();
				
				if (b.containsKey(BluetoothDevice.EXTRA_DEVICE)) {
	                BluetoothDevice device = (BluetoothDevice) b.get(BluetoothDevice.EXTRA_DEVICE);
	                @SuppressWarnings("unused")
					String name = device.getName();
	                @SuppressWarnings("unused")
					String address = device.getAddress();
	                @SuppressWarnings("unused")
					int bondState = device.getBondState();
	            }
				
				Integer newState = b.getInt("android.bluetooth.a2dp.extra.SINK_STATE");
				@SuppressWarnings("unused")
				String newStateString = "";
				switch(newState) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					break;
				default:
					newStateString = "<unknown state " + newState + ">";
					break;
				}
			} 
			else {
				// Any action not listed above lands here and is only logged; the ignored actions
				// are matched above so that they don't reach this warning.
				Logger.warn(TAG, "150070::onReceive()unknown action=" + action);
			}
		}
	}
}
