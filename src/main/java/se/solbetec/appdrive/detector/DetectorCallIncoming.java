/*
 * Reacts to phone-state broadcasts once register has registered it. On RINGING, onReceive uses the
 * gBtCategoryKey setting, the caller's starred state and whether a call is already in progress to
 * choose between running handleIncomingCall, silencing the phone or doing nothing. On OFFHOOK or
 * IDLE it stops speech and the ring signal, restores the saved ring and music volumes and cancels
 * the CallAnswerService timer. handleIncomingCall saves those volumes first so that this cleanup
 * can restore them. The pendingTurnOff field carries the silent-mode decision from one broadcast
 * to the next on the same instance.
 */
package se.solbetec.appdrive.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import se.solbetec.util.AudioHelper;
import se.solbetec.util.PreferenceStore;
import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.CallAnswerService;
import se.solbetec.appdrive.ContactLookup;
import se.solbetec.appdrive.TtsController;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;

/**
 * Handles incoming phone calls: plays the ring signal, speaks the caller's
 * name and starts the CallAnswerService.
 */
public class DetectorCallIncoming extends BroadcastReceiver {
	private static final String TAG = DetectorCallIncoming.class.getSimpleName();
	static int instanceCount = 0;
	boolean ringing = false;
	/**
	 * Set when a rejected call put the phone in silent mode; the next broadcast this instance
	 * receives turns normal mode back on before anything else.
	 */
	boolean pendingTurnOff = false;
	int instanceId = 0;
	boolean answered = false;

	public DetectorCallIncoming() { super(); instanceId = instanceCount; instanceCount++; }
    
	private static void handleIncomingCall(final Context context, String phoneNumber) {
        int signalTimeout = Integer.parseInt(PreferenceStore.getString(context, "gCallAlertTimeKey", "10"));
        // The value returned when the ring volume is saved also decides whether to ring and speak:
        // at 0 or below neither happens, but the service is still started.
        int incomingCallAlertVolume = AudioHelper.saveRingVolume(context);
        AudioHelper.saveMusicVolume(context);
        
        // Ring
        if (incomingCallAlertVolume > 0) {
            // Ring signal index 0 means no ring signal
            String ringSignalIndex = PreferenceStore.getString(context, "gCallRingsignalIndexKey", "0");
            boolean playSignal = !("".equals(ringSignalIndex)) && Integer.parseInt(ringSignalIndex) > 0;
			int ringSignal = playSignal ? Integer.parseInt(ringSignalIndex) : 0;

			if (playSignal) {
				// The default "-1" is outside 0..100, so unless a volume has been saved the call
				// volume is left unchanged.
				String pref = PreferenceStore.getString(context, "gCallAlertVolumeKey", "-1");
				if (pref != null && !pref.equals("")) {
					int callAlertVolume = Integer.parseInt(pref);
					if (callAlertVolume >= 0 && callAlertVolume <= 100) {
						AudioHelper.setCallVolume(context, pref);
					}
				}

				// The stored index counts from 1, so the helper gets one less: a stored "2" is
				// passed as 1.
				AudioHelper.startRingtoneSignal(context, ringSignal - 1);
			}
		}
        
        // Text-To-Speech
		boolean doSpeak = true;
		if (incomingCallAlertVolume <= 0) {
			doSpeak = false;
		}
		if (!(PreferenceStore.getBoolean(context, "gBtTtsOnoffKey", OptionMenuPreferences.DEFAULT_TTS_ON))) {
			doSpeak = false;
		}

		if (doSpeak) {
			if (phoneNumber != null && !"".equals(phoneNumber)) {
				String contactName = ContactLookup.getContactName(context, phoneNumber);
				if (contactName != null && !"".equals(contactName)) {
					AppAdmin.getInstance().getTtsController().setBestPossibleLanguage();
					AppAdmin.getInstance().getTtsController().applyPitch(context);
					AppAdmin.getInstance().getTtsController().applySpeechRate(context);
					TtsController.applySavedVolume(context);
					// Speaks the name up to repeatCount times, 3 by default, and checks the call
					// before each round; a value of 0 speaks nothing.
					int repeatCount = Integer.parseInt(PreferenceStore.getString(context, "gBtTtsRepeatKey", "3"));
					for (int i = 0; i < repeatCount; i++) {
						// check if active phone call seems to be alive
						boolean inCommunication = isInCommunication(context);
						int ttsCurrentState;
						switch (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
					     case TelephonyManager.CALL_STATE_IDLE:
					    	 ttsCurrentState = TelephonyManager.CALL_STATE_IDLE;
					    	 break;
					     default:
					    	 ttsCurrentState = TelephonyManager.CALL_STATE_OFFHOOK;
					    	 break;
						}
						// Speaking continues only while the audio mode is not MODE_IN_CALL and the
						// phone is not idle. Once the call is answered or ends, speech is stopped
						// and the loop is left.
						if (!inCommunication && ttsCurrentState != TelephonyManager.CALL_STATE_IDLE) {
							AppAdmin.getInstance().getTtsController().speak(contactName, context);
						} else {
							AppAdmin.getInstance().getTtsController().stopSpeaking();
							break;
						}
					}
				}
			}
		}

		// Start CallAnswerService
		Intent intent = new Intent(context, CallAnswerService.class);
		context.startService(intent);
	}
	
	private static void stopRingSignal(Context context) {
		String ringSignalIndex = PreferenceStore.getString(context, "gCallRingsignalIndexKey", "0");
		// An empty index is read as 0, so the helper gets -1, the same offset used when the signal
		// was started.
		AudioHelper.stopRingTone(context, ("".equals(ringSignalIndex) ? 0 : Integer.parseInt(ringSignalIndex)) - 1);
	}

	private static boolean isInCommunication(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
		return audio.getMode() == AudioManager.MODE_IN_CALL;
	}

	public final void register(Context context) {
		boolean onWhenCall = PreferenceStore.getBoolean(context, "gBtOnWhenCallKey", OptionMenuPreferences.DEFAULT_BT_ON_WHEN_CALL);
		// Any category other than "0" counts as enabled, including a missing key, whose default is
		// "1".
		boolean categoryEnabled = !PreferenceStore.getString(context, "gBtCategoryKey", "1").equals("0");
		if (onWhenCall || categoryEnabled) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			context.registerReceiver(this, intentFilter);
		}
	}

	public final void unregister(Context context) {
		try {
			// Unregistering a receiver that is not registered throws. The exception is swallowed,
			// so unregister can be called whether or not register registered anything.
			context.unregisterReceiver(this);
		} catch(Exception e) {
			// ignore
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int callStateInt = tm.getCallState();
				
		String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    	String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    	
    	// Undo the silent mode set for a rejected call
    	if (pendingTurnOff) {
    		pendingTurnOff = false;
    		AudioHelper.setNormalMode(context);
    	}

		// START RINGING
		///////////////////////////////////////////////
    	if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(stateString)) {
			ringing = true;
			// Defaults to true, so without a saved setting a second call during an active one is
			// left alone.
			boolean ignoreSecondCall = PreferenceStore.getBoolean(context, "gBtIgnoreSecondCallKey", true);
			int category = Integer.parseInt(PreferenceStore.getString(context, "gBtCategoryKey", "1"));

			// situation 1 : Incoming call on top of a current call
			if (ignoreSecondCall && isInCommunication(context)) {
				// We are in communication, and option ignoreSecondCall, so do not do anything
			} 
			// situation 2: All others
			else {
				if (category == 0) {
					// incoming call ignored, category=0
				} else {
					// Nothing happens unless AppAdmin reports that the service conditions are met.
					boolean checkedStatus = AppAdmin.checkConditionsForService(context);
					if (checkedStatus) {
					
						// Category = 3 = sent all to TTS
						if (category == 3) {
							handleIncomingCall(context, phoneNumber);
						}
						else {
							int starredState = ContactLookup.getStarredState(context, phoneNumber);

							// Category 1 handles only starred callers, and category 2 handles both
							// starred (1) and unstarred (0) callers. Any other combination, such
							// as category 1 with an unstarred caller, falls to the reject action.
							if ( (category == 1 && starredState == 1) ) {
								handleIncomingCall(context, phoneNumber);
							}
							else if ( (category == 2 && starredState == 1) ) {
								handleIncomingCall(context, phoneNumber);
							}
							else if ( (category == 2 && starredState == 0) ) {
								handleIncomingCall(context, phoneNumber);
							}
							else {
								// Call reject action
								if (PreferenceStore.getBoolean(context, "gBtCallRejectActionKey", OptionMenuPreferences.DEFAULT_CALL_REJECT_ACTION)) {
									AudioHelper.setSilentMode(context);
									// Silent mode stays on until this instance receives its next
									// broadcast.
									pendingTurnOff = true;
								}
							}
						}
					}
				}
			}
		}
		
		// ACTIVE CALL: OFF-HOOK
		else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(stateString)) {
			// Answering the call stops speech and the ring signal and returns the volumes to the
			// values saved when ringing began.
			AppAdmin.getInstance().getTtsController().stopSpeaking();
			AudioHelper.restoreRingVolume(context);
			AudioHelper.restoreMusicVolume(context);
			AudioHelper.resetRingSignal(context);
			stopRingSignal(context);
			CallAnswerService.cancelTimer();
		}
		
		// ACTIVE CALL: END 
		else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(stateString)) {
			// IDLE runs the same cleanup, which covers calls that end without being answered.
			AppAdmin.getInstance().getTtsController().stopSpeaking();
			AudioHelper.restoreRingVolume(context);
			AudioHelper.restoreMusicVolume(context);
			AudioHelper.resetRingSignal(context);
			stopRingSignal(context);
			CallAnswerService.cancelTimer();
		}

		// DELAYED EVENT
		///////////////////////////////////////////////
		else if ("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME".equals(intent.getAction())) {
			Bundle b = intent.getBundleExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME");
			if (b != null) {
				b.getString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME");
			}
		}
	}
}
