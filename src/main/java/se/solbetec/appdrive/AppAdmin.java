/*
 * Central singleton, created by init, that owns the detector objects and the call and speech
 * helpers and turns stored preferences into the app's condition state. startDetectors creates any
 * missing detectors and starts them, stopDetectors stops and drops each one, and lazy getters
 * create single detector objects under the instance lock. meetsConditions and getConditionsText
 * read the same preference keys to decide whether conditions hold and which status text to show.
 * dispatchEvent passes detector events to handleEvent, which pushes a status broadcast,
 * notification and widget refresh while the service runs. init must run before getInstance returns
 * an object and before meetsConditions checks an enabled condition.
 */
package se.solbetec.appdrive;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import se.solbetec.appdrive.detector.DetectorBluetoothHeadset;
import se.solbetec.appdrive.detector.DetectorCallIncoming;
import se.solbetec.appdrive.detector.DetectorCloseness;
import se.solbetec.appdrive.detector.DetectorHeadset;
import se.solbetec.appdrive.detector.DetectorOrientation;
import se.solbetec.appdrive.detector.DetectorPowerOff;
import se.solbetec.appdrive.detector.DetectorSpeed;
import se.solbetec.appdrive.detector.OrientationState;
import se.solbetec.appdrive.detector.PowerConnectedDetector;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.apprite.R;
import se.solbetec.util.AppInfo;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

/**
 * Uses Singleton pattern to make sure all members that must
 * be in one instance will be.
 * Has a static init method to make sure the instance is instantiated at startup and
 * simplify instance handling throughout the application.
 * All components will have singleton providers in order to guarantee the application uses
 * one and only one instance.
 * 
 */
public class AppAdmin {
	private static final String TAG = AppAdmin.class.getSimpleName();

	/**
	 * Stays null until init runs, so getInstance returns null before then.
	 */
	private static AppAdmin instance = null;
	/**
	 * Replaced on every init call, even when the instance already exists.
	 */
	private static Context appContext = null;
	
	/**
	 * Written only through setStarted.
	 */
	private static boolean started = false;
	private static boolean initialized = false;
	
	// Detectors
	DetectorPowerOff powerOffDetector = null;
	/**
	 * Each detector field stays null until startDetectors or its getter creates it, and
	 * stopDetectors sets it back to null.
	 */
	PowerConnectedDetector powerConnectedDetector = null;
	DetectorCallIncoming callIncomingDetector = null;
	DetectorSpeed speedDetector = null;
	DetectorCloseness closenessDetector = null;
	/** Orientation of device */
	DetectorOrientation orientationDetector = null;
	/** Headset connected */
	DetectorHeadset headsetDetector = null;
	TtsController ttsController = null;

	
	/**
	 * Create the singleton AppAdmin.
	 * Call init below during application initialization.
	 */
	private AppAdmin() {
	}

	/**
	 * Get the Singleton AppAdmin.
	 */
	public static AppAdmin getInstance() {
		return instance;
	}
	
	synchronized public static void init(Context context) {
 		AppAdmin.appContext = context;
		
		// Repeated calls keep the first instance, so the detectors it holds survive a second init.
		if (AppAdmin.instance == null) {
			AppAdmin.instance = new AppAdmin();
		}
	}

	public static synchronized void setStarted(boolean started) {
		AppAdmin.started = started;
	}
	
	public static void applyStartUp(boolean startAtBoot, Context context) {
		boolean isInstalledOnSdCard = AppInfo.isInstalledOnSdCard(context);
		// With startAtBoot set, both startup components are enabled whichever branch the
		// install-location check takes; otherwise both are disabled.
		if (startAtBoot) {
			if (isInstalledOnSdCard) {
				StartUpSdCard.enableComponent(context);
				StartUpInternal.enableComponent(context);
			} else {
				StartUpSdCard.enableComponent(context);
				StartUpInternal.enableComponent(context);
			}
		} else {
			StartUpSdCard.disableComponent(context);
			StartUpInternal.disableComponent(context);
		}
	}
	
	/**
	 * Check current settings.
	 */
	public static boolean meetsConditions(Context context, boolean started) {
		// Stays false when started is false, so a stopped service never meets conditions.
		boolean result = false;
		if (started) {
		boolean disableAll = PreferenceStore.getBoolean(context,
		    "gBtDisableDevicesKey",
				OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
		// With disable-all set, conditions count as met without reading any detector.
		if (disableAll) {
	      result = true;
		} else {
	    boolean bCharging = PreferenceStore.getBoolean(context,
		    "gBtChargingKey",
				OptionMenuPreferences.DEFAULT_CHARGING);
		  String speedStr = PreferenceStore.getString(context,
				"gBtSpeedKey", "30");
		  // iTotal stays -1 while no charging, speed, closeness or orientation condition is
		  // enabled; the steps below raise or lower it per enabled condition.
		  int iTotal = -1;
	    int iDetector = 0;
	    // A stored speed of "0" turns the speed condition off; a missing value defaults to "30".
	    boolean bSpeed = !"0".equals(speedStr);
	    boolean bCloseness = PreferenceStore.getBoolean(context,
		    "gBtClosenessKey",
				OptionMenuPreferences.DEFAULT_CLOSENESS);
	    // Orientation counts as off only when the stored value equals the ordinal of
	    // OrientationState.None written as a string.
	    boolean bOrientation = !PreferenceStore.getString(context,
		    "gBtOrientation3Key", "1")
				.equals(Integer.toString(OrientationState.None.ordinal()));
		  boolean bHeadset = PreferenceStore.getBoolean(context,
			"gBtHeadsetKey", OptionMenuPreferences.DEFAULT_HEADSET);
		  if (bHeadset) {
		    boolean bBtHeadsetConnected = DetectorBluetoothHeadset.isConnected(context);
		    boolean bHeadsetOn = AudioHelper.isWiredHeadsetOn(context);
		    // 1 means the headset condition is on but neither a Bluetooth nor a wired headset is
		    // connected, 0 means one is connected, and -1 below means the condition is off.
		    iDetector = (!bBtHeadsetConnected && !bHeadsetOn) ? 1 : 0;
		  } else {
		    iDetector = -1;
	      }
	      if (bCharging) {
            // Called for its side effect of creating the detector object; instance must already be
            // set by init or this dereference fails.
            instance.getPowerOffDetector();
	        // Charging is checked first, so it overwrites the -1 instead of adding: 1 on battery,
	        // 0 on external power.
	        iTotal = DetectorPowerOff.isOnBattery(context) ? 1 : 0;
	      }
	      if (bSpeed) {
	    	instance.getSpeedDetector();
	        // From -1 the first enabled condition jumps straight to 1, later ones add 1, and the
	        // check below takes that 1 back when it passes. Example: speed alone gives 1, or 0
	        // when an over-speed state is pending.
	        iTotal = iTotal == -1 ? 1 : iTotal + 1;
	        if (DetectorSpeed.isOverSpeedLimitPending(context)) {
	  	      iTotal = iTotal - 1;
	        }
	      }
	      if (bCloseness) {
		    instance.getClosenessDetector();
	        iTotal = iTotal == -1 ? 1 : iTotal + 1;
	        if (DetectorCloseness.isClosenessFree(context)) {
	  	      iTotal = iTotal - 1;
	        }
	      }
	      if (bOrientation) {
		    instance.getOrientationDetector();
	        iTotal = iTotal == -1 ? 1 : iTotal + 1;
	        if (DetectorOrientation.isExpectedOrientation(context)) {
	  	      iTotal = iTotal - 1;
	        }
	      }
	      // Conditions fail only when a positive value meets a positive or a negative one; a zero
	      // on either side, or both negative, counts as met. Example: charging on and on battery
	      // gives iTotal 1, headset off gives iDetector -1, so false; plugged in gives iTotal 0
	      // and true.
	      if ((iTotal > 0 && iDetector > 0) || (iTotal < 0 && iDetector > 0) || (iTotal > 0 && iDetector < 0)) {
	        result = false;
	      } else {
	    	result = true;
	      }
		} // disableAll
		} // started
		return result;
	}
	
	/**
	 * Check current settings.
	 */
	public static String getConditionsText(Context context, boolean started) {
		String result = "";
		boolean disableAll = PreferenceStore.getBoolean(context,
		    "gBtDisableDevicesKey",
				OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
		// Overwritten just below; the started flag picks the widget or the ticker variant of each
		// text.
		result =  context.getText(R.string.ticker_text_conditions_yes).toString();
		if (started) {
		  result =  context.getText(R.string.widget_conditions_yes).toString();
		} else {
			result =  context.getText(R.string.ticker_text_conditions_yes).toString();
		}
		if (disableAll) {
			if (started) {
			  result =  context.getText(R.string.widget_conditions_no).toString();
			} else {
			  result =  context.getText(R.string.ticker_text_conditions_no).toString();
			}
		} else {
	    boolean bCharging = PreferenceStore.getBoolean(context,
		    "gBtChargingKey",
				OptionMenuPreferences.DEFAULT_CHARGING);
		  String speedStr = PreferenceStore.getString(context,
				"gBtSpeedKey", "30");
		  boolean bSpeed = !"0".equals(speedStr);
	      boolean bCloseness = PreferenceStore.getBoolean(context,
		    "gBtClosenessKey",
				OptionMenuPreferences.DEFAULT_CLOSENESS);
	      boolean bOrientation = !PreferenceStore.getString(context,
		    "gBtOrientation3Key", "1")
				.equals(Integer.toString(OrientationState.None.ordinal()));
	      boolean bHeadset = PreferenceStore.getBoolean(context,
		    "gBtHeadsetKey",
				OptionMenuPreferences.DEFAULT_HEADSET);
	      // With no condition preference enabled, the text turns to the "no" variant even though
	      // disable-all is off.
	      if (!bCharging && !bSpeed && !bCloseness && !bOrientation && !bHeadset) {
			if (started) {
			  result =  context.getText(R.string.widget_conditions_no).toString();
			} else {
			  result =  context.getText(R.string.ticker_text_conditions_no).toString();
			}
	      }
		}
		return result;
	}
	
	/**
	 * Maps an event to a ticker text only when the matching preference is on; events for disabled
	 * conditions leave the text empty and, when App.isEnabled is true, show a long toast instead.
	 */
	private synchronized void handleEvent(Context context, BTEvent event) {
		boolean bDebug = App.isEnabled();
		boolean bHeadset = PreferenceStore.getBoolean(context,
		    "gBtHeadsetKey",
				OptionMenuPreferences.DEFAULT_HEADSET);
		boolean bCharging = PreferenceStore.getBoolean(context,
		    "gBtChargingKey",
				OptionMenuPreferences.DEFAULT_CHARGING);
		String speedStr = PreferenceStore.getString(context,
				"gBtSpeedKey", "30");
		boolean bSpeed = !"0".equals(speedStr);
		boolean bCloseness = PreferenceStore.getBoolean(context,
		    "gBtClosenessKey",
				OptionMenuPreferences.DEFAULT_CLOSENESS);
		boolean bOrientation = !PreferenceStore.getString(context,
		    "gBtOrientation3Key", "1")
				.equals(Integer.toString(OrientationState.None.ordinal()));
		// Stays empty for ignored events; only a non-empty text, checked after the switch,
		// triggers the status push.
		String enabledStr = "";
		
		switch (event) {
	    case EVENT_POWER_ON:          // USB-power connected
			  if (bCharging) {
				enabledStr =  context.getString(R.string.ticker_text_usb_started);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
		case EVENT_OVER_SPEED_LIMIT_ON: // Over speed limit
			  if (bSpeed) {
				enabledStr = context.getString(R.string.ticker_text_gps_started);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_CLOSENESS_IS_NEAR:
			  if (bCloseness) {
			    enabledStr = context.getString(R.string.ticker_text_closeness_started);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_EXPECTED_ORIENTATION_ON:
			  if (bOrientation) {
			    enabledStr = context.getString(R.string.ticker_text_orientation_started);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_HEADSET_ON:
			  if (bHeadset) {
			    enabledStr = context.getString(R.string.ticker_text_headset_connected);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
		// Handled as a no-op, so it neither sets a text nor reaches the error log.
		case EVENT_BELOW_PENDING_SPEED_LIMIT_OFF:
		  break;
		case EVENT_POWER_OFF:                 // USB-power disconnected
			  if (bCharging) {
					enabledStr =  context.getString(R.string.ticker_text_usb_stopped);
					} else {
				    if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
					}
		  break;
		case EVENT_BELOW_SPEED_LIMIT_OFF: // Below speed limit
			  if (bSpeed) {
					enabledStr = context.getString(R.string.ticker_text_gps_stopped);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_CLOSENESS_IS_FREE:
			  if (bCloseness) {
			    enabledStr = context.getString(R.string.ticker_text_closeness_not_started);
			  } else {
				if (bDebug) Toast.makeText(context, "000240::Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_EXPECTED_ORIENTATION_OFF:
			  if (bOrientation) {
			    enabledStr = context.getString(R.string.ticker_text_orientation_stopped);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
	    case EVENT_HEADSET_OFF:
			  if (bHeadset) {
			    enabledStr = context.getString(R.string.ticker_text_headset_disconnected);
			  } else {
				if (bDebug) Toast.makeText(context, "Received event="+event.name()+" ignored because not enabled", Toast.LENGTH_LONG).show();
			  }
		  break;
		// Bluetooth connection events set a text regardless of any preference, appending the
		// device name the Bluetooth detector reports.
		case EVENT_BT_ACL_CONNECTION_STARTED:
		  String deviceName = DetectorBluetoothHeadset.getConnectedDevice(context);
		  enabledStr = context.getString(R.string.ticker_text_channel_started) + " " + deviceName;
		  break;
		case EVENT_BT_ACL_CONNECTION_STOPPED:
		  deviceName = DetectorBluetoothHeadset.getConnectedDevice(context);
		  enabledStr = context.getString(R.string.ticker_text_channel_stopped) + " " + deviceName; 
		  break;
		// Events without a case here, such as the app and call start or stop events, are logged as
		// errors.
		default:
		  Logger.error(TAG, "stateMachine()Unknown event received event.name()="+event.name());
		  break;
		}
		if (enabledStr.length() > 0) {
		  // Nothing is pushed while the service is not running, even for a recognised, enabled
		  // event.
		  if (AppService.isServiceRunning(context)) {
		    context.sendBroadcast(new Intent("se.solbetec.apprite.READ_STATUS"));
		    NotificationHelper.showStatusNotification(context);
			WidgetProvider.refreshWidgets(context, true);
		  }
		}
	}
	
	/**
	 * Reads the same five condition preferences as handleEvent; the disable-all preference plays
	 * no part here.
	 */
	public static boolean isAnyEnabled(Context context) {
		boolean bHeadset = PreferenceStore.getBoolean(context,
		    "gBtHeadsetKey",
				OptionMenuPreferences.DEFAULT_HEADSET);
		boolean bCharging = PreferenceStore.getBoolean(context,
		    "gBtChargingKey",
				OptionMenuPreferences.DEFAULT_CHARGING);
		String speedStr = PreferenceStore.getString(context,
				"gBtSpeedKey", "30");
		boolean bSpeed = !"0".equals(speedStr);
		boolean bCloseness = PreferenceStore.getBoolean(context,
		    "gBtClosenessKey",
				OptionMenuPreferences.DEFAULT_CLOSENESS);
		boolean bOrientation = !PreferenceStore.getString(context,
		    "gBtOrientation3Key", "1")
				.equals(Integer.toString(OrientationState.None.ordinal()));
		return bHeadset || bCharging || bOrientation || bCloseness || bSpeed;
	}

	public static boolean checkConditionsForService(Context context) {
    boolean serviceRunning = AppService.isServiceRunning(context);
	// Uses the service's running state as the started flag, so a stopped service yields false.
	return meetsConditions(context, serviceRunning);  	  
	}
	
	/**
	 * Keys "0" to "3" select the same index in the string array, so the array needs at least four
	 * entries; any other key returns an empty string, and the default key "1" picks the second
	 * entry.
	 */
	public static String getCategoryName(Context context) {
		String category = "";
		String categoryKey = PreferenceStore.getString(context,
				"gBtCategoryKey", "1");
		String[] categories = context.getResources().getStringArray(R.array.select_call_answer_category_key);
		if (categoryKey.equals("0")) {
			category = categories[0];
		} else if (categoryKey.equals("1")) {
			category = categories[1];
		} else if (categoryKey.equals("2")) {
			category = categories[2];
		} else if (categoryKey.equals("3")) {
			category = categories[3];
		}
		return category;
	}
	
	/**
	 * Same key mapping as getCategoryName but to fixed resource strings; an unknown key returns an
	 * empty string.
	 */
	public static String getCategoryLabel(Context context) {
		String category = "";
		String categoryKey = PreferenceStore.getString(context,
				"gBtCategoryKey", "1");
		if (categoryKey.equals("0")) {
			category = context.getText(R.string.widget_none).toString();
		} else if (categoryKey.equals("1")) {
			category = context.getText(R.string.widget_star).toString();
		} else if (categoryKey.equals("2")) {
			category = context.getText(R.string.widget_book).toString();
		} else if (categoryKey.equals("3")) {
			category = context.getText(R.string.widget_all).toString();
		}
		return category;
	}
	
  /** Start the detectors */
  private synchronized void initDetectors(Context context) {
	// Existing detector objects are reused and missing ones created before each start. The
	// closeness detector starts through enable rather than startIfEnabled.
	if (powerOffDetector == null) {
	  // initDetectors is called only from startDetectors, which skips it when disable-all is set.
	  powerOffDetector = new DetectorPowerOff();
	}
	powerOffDetector.startIfEnabled(context);
	if (powerConnectedDetector == null) {
	  powerConnectedDetector = new PowerConnectedDetector();
	}
	powerConnectedDetector.startIfEnabled(context);
	if (speedDetector == null) {
	  speedDetector = new DetectorSpeed();
	}
	speedDetector.startIfEnabled(context);
	if (closenessDetector == null) {
	  closenessDetector = new DetectorCloseness();
	}
	closenessDetector.enable(context);
	if (orientationDetector == null) {
	  orientationDetector = new DetectorOrientation();
	}
	orientationDetector.startIfEnabled(context);
	if (headsetDetector == null) {
	  headsetDetector = new DetectorHeadset();
	}
	headsetDetector.startIfEnabled(context);
  }

    /**
     * Funnels events into handleEvent, which holds the instance lock, so events are handled one at
     * a time and never while a synchronized start or getter is running.
     */
    public final void dispatchEvent(Context context, BTEvent event) {
        handleEvent(context, event);
    }
	
	/**
	 * Creates the detector on first use under the instance lock, so concurrent callers share one
	 * object; the other getters follow the same pattern.
	 */
	public final synchronized DetectorPowerOff getPowerOffDetector() {
	  if (powerOffDetector == null) {
		powerOffDetector = new DetectorPowerOff();
	  }
	  return powerOffDetector;
	}

  /** Start the detectors */
  public final synchronized void startDetectors(Context context) {
	boolean disableAll = PreferenceStore.getBoolean(context,
		"gBtDisableDevicesKey",
			OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
	// The call detector and speech controller below are started even when disable-all skips the
	// condition detectors.
	if (!disableAll) initDetectors(context);
	if (callIncomingDetector == null) {
	  callIncomingDetector = new DetectorCallIncoming();
	}
	callIncomingDetector.register(context);
	if (ttsController == null) {
	  ttsController = new TtsController();
	}
	ttsController.initialize(context);

	// Widgets are refreshed and the status request broadcast only after every component has been
	// started.
	WidgetProvider.refreshWidgets(context, true);
	context.sendBroadcast(new Intent("se.solbetec.apprite.READ_STATUS"));
  }

  public final synchronized PowerConnectedDetector getPowerConnectedDetector() {
	if (powerConnectedDetector == null) {
	  powerConnectedDetector = new PowerConnectedDetector();
	}
	return powerConnectedDetector;
  }

  public final synchronized DetectorSpeed getSpeedDetector() {
	if (speedDetector == null) {
	  speedDetector = new DetectorSpeed();
	}
	return speedDetector;
  }

	public final synchronized DetectorCloseness getClosenessDetector() {
    if (closenessDetector == null) {
      closenessDetector = new DetectorCloseness();
    }
		return closenessDetector;
	}

  /** Stop the detectors */
  public final boolean stopDetectors(Context context) {
	// Each component is stopped and its field set to null, so a later start or getter builds a
	// fresh object. Returns true in every case.
	WidgetProvider.refreshWidgets(context, false);
	boolean ret = true;
	if (callIncomingDetector != null) {
	  callIncomingDetector.unregister(context);
	  callIncomingDetector = null;
	}
	if (ttsController != null) {
	  ttsController.release();
	  ttsController = null;
	}
	if (powerOffDetector != null) {
	  powerOffDetector.stop(context);
	  powerOffDetector = null;
	}
	if (powerConnectedDetector != null) {
	  powerConnectedDetector.stop(context);
	  powerConnectedDetector = null;
	}
	if (speedDetector != null) {
      speedDetector.stopAndListProviders(context);
	  speedDetector = null;
	}

	if (closenessDetector != null) {
	  closenessDetector.reset(context);
	  closenessDetector = null;
	}
	
	if (orientationDetector != null) {
	  orientationDetector.stop(context);
	  orientationDetector = null;
	}

	if (headsetDetector != null) {
	  headsetDetector.unregisterAndReset(context);
	  headsetDetector = null;
	}
	  return ret;
  }

  public final synchronized DetectorOrientation getOrientationDetector() {
    if (orientationDetector == null) {
      orientationDetector = new DetectorOrientation();
    }
	  return orientationDetector;
  }

  public final synchronized DetectorHeadset getHeadsetDetector() {
    if (headsetDetector == null) {
    	headsetDetector = new DetectorHeadset();
    }
	  return headsetDetector;
  }

  public final synchronized TtsController getTtsController() {
    if (ttsController == null) {
      ttsController = new TtsController();
    }
	  return ttsController;
  }

	/**
	 * These are events from which actions can be made.
	 */
	public enum BTEvent {
		/**
		 * The app and call start and stop constants have no case in handleEvent.
		 */
		EVENT_APP_STARTED,
		EVENT_CALL_STARTED,
		EVENT_POWER_ON,
		EVENT_OVER_SPEED_LIMIT_ON,
		EVENT_CLOSENESS_IS_NEAR,
		EVENT_EXPECTED_ORIENTATION_ON,
		EVENT_HEADSET_ON,
		EVENT_BELOW_PENDING_SPEED_LIMIT_OFF,
		EVENT_APP_STOPPED,
		EVENT_CALL_STOPPED,
		EVENT_POWER_OFF,
		EVENT_BELOW_SPEED_LIMIT_OFF,
		EVENT_CLOSENESS_IS_FREE,
		EVENT_EXPECTED_ORIENTATION_OFF,
		EVENT_HEADSET_OFF,
		EVENT_BT_ACL_CONNECTION_STARTED,
		EVENT_BT_ACL_CONNECTION_STOPPED;
	}

}
