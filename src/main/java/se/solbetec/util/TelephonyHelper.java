package se.solbetec.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class to control the telephony. 
 */
public class TelephonyHelper {
	private static final String TAG = TelephonyHelper.class.getSimpleName();
	private static boolean headsetSignalSent = false;

	/**
	 * True if a headset plug signal was sent.
	 * @return
	 */
	public final static boolean isHeadsetSignalSent() {
		return headsetSignalSent;
	}

	public final static boolean hasTelephony(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio.
		boolean result = ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		return result;
	}
	
	public final static void clearHeadsetFlag() {
		headsetSignalSent = false;
	}
	
	/**
	 * Answer the phone by acting as if the user pressed the headset hook key.
	 * Before API 16 a wired headset is faked around the key press when none
	 * is plugged in.
	 */
	public final static synchronized void answerPhoneCall(Context context) {
		// The wired-headset state is read once, so the plug and unplug steps below either both run
		// or both are skipped.
		boolean oldWiredState = AudioHelper.isWiredHeadsetOn(context);
		if (oldWiredState == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			// Pretend a headset was plugged in
			Intent it = new Intent(Intent.ACTION_HEADSET_PLUG);
			it.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			it.putExtra("state", 1);
			it.putExtra("name", "Headset");
			try {
				context.sendOrderedBroadcast(it, null);
				// Stays true until clearHeadsetFlag, because the unplug broadcast below leaves it
				// set.
				headsetSignalSent = true;
			} catch (java.lang.SecurityException x) {
				headsetSignalSent = false;
				Logger.error(TAG, "270064::answerPhoneWithHeadsethookHtc()Security=", x);
			}
		}
		// Press and release the headset hook key
		try {
			// Down must precede up so receivers see one complete key press. Failures of either
			// broadcast are ignored.
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonDown, null);
		} catch (Exception x) {
		}

		try {
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonUp, null);
		} catch (Exception x) {
		}

		// Pretend the headset was unplugged again
		if (oldWiredState == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			Intent it = new Intent(Intent.ACTION_HEADSET_PLUG);

			it.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

			// State 0 reports the unplug, restoring the reported headset state to unplugged.
			it.putExtra("state", 0);
			it.putExtra("name", "Headset");
			try {
				context.sendOrderedBroadcast(it, null);
			} catch (java.lang.SecurityException x) {
				Logger.debug(TAG, "270074::answerPhoneWithHeadsethookHtc(2)Security=" + x);
			}
		}
	}

	public final static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		return manufacturer + " " + model;
	}

	/*
	 * Answers a ringing call through the hidden ITelephony interface,
	 * silencing the ringer first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final static void answerPhoneWithITelephony(Context context) 
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException  {
		TelephonyManager telephonyManager = 
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getITelephony is not public, hence setAccessible. Reflection failures reach the caller
		// as the declared exceptions.
		Class clazz = Class.forName(telephonyManager.getClass().getName());
		Method method = clazz.getDeclaredMethod("getITelephony");
		method.setAccessible(true);
		ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);
		// The ringer is silenced before the call is answered.
		telephonyService.silenceRinger();
		telephonyService.answerRingingCall();
	}
}
