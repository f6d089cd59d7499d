/*
 * Answers a ringing call automatically after a delay set in preferences. onHandleIntent replaces
 * any pending schedule on the shared static timer with a CallAnswerTimerTask, whose run calls
 * answerCall on the timer's background thread. answerCall checks the call state again at that
 * moment. If the phone no longer rings, it calls the AudioHelper restore and reset methods; if it
 * still rings, it answers, may switch to speaker and resets the ring signal.
 */
package se.solbetec.appdrive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Timer;

import se.solbetec.appdrive.detector.DetectorBluetoothHeadset;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.PreferenceStore;
import se.solbetec.util.TelephonyHelper;

public class CallAnswerService extends IntentService
{
    private static final String TAG = CallAnswerService.class.getSimpleName();
    /**
     * Static, so every service instance and cancelTimer share one pending schedule; null means
     * nothing is scheduled.
     */
    private static Timer timer;

    public CallAnswerService()
    {
        super("CallAnswerService");
    }
    
    public static void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            // Set to null after cancel because a cancelled java.util.Timer rejects new tasks;
            // onHandleIntent then builds a fresh one.
            timer = null;
        }
    }

    // Answers the call if the phone still rings, otherwise restores the audio settings
    static void answerCall(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        boolean isRinging;
        if (callState == TelephonyManager.CALL_STATE_RINGING)
        {
            isRinging = true;
        }
        else
        {
            isRinging = false;
        }
        if (!isRinging)
        {
            AudioHelper.restoreRingVolume(context);
            AudioHelper.restoreMusicVolume(context);
            AudioHelper.resetRingSignal(context);
        }
        else
        {
            // Gingerbread and later call answerPhoneCall directly; older releases try
            // answerPhoneWithITelephony first and fall back to answerPhoneCall on any exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                TelephonyHelper.answerPhoneCall(context);
            else
            {
                try
                {
                    TelephonyHelper.answerPhoneWithITelephony(context);
                }
                catch (Exception e)
                {
                    TelephonyHelper.answerPhoneCall(context);
                }
            }
            
            // Check if headset action was performed
            boolean headsetPluggedIn = TelephonyHelper.isHeadsetSignalSent();
            boolean wiredHeadsetOn = AudioHelper.isWiredHeadsetOn(context);
            
            // When the headset signal flag is set, the wired-headset reading is ignored, and the
            // flag is cleared so it counts for this call only.
            if (headsetPluggedIn)
            {
                wiredHeadsetOn = false;
                TelephonyHelper.clearHeadsetFlag();
            }
            
            boolean btHeadsetOn = DetectorBluetoothHeadset.isConnected(context);
            // Speaker mode is considered only when neither a wired nor a Bluetooth headset is in
            // use.
            if (!wiredHeadsetOn && !btHeadsetOn)
            {
                // The preference defaults to true. The 500 ms pause runs on the timer thread, and
                // an interruption is printed without skipping the speaker switch.
                boolean speakerOn = PreferenceStore.getBoolean(context, "gBtSpeakerKey", true);
                if (speakerOn)
                {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    AudioHelper.setSpeakerOn(context);
                }
            }
            AudioHelper.resetRingSignal(context);
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        
        String callAlertTimeString = PreferenceStore.getString(context, "gCallAlertTimeKey", "10"); // Default 10 seconds
        // Converts seconds to milliseconds: the default "10" gives 10000 ms. A stored value that
        // is not a number makes parseInt throw NumberFormatException.
        int callAlertTime = Integer.parseInt(callAlertTimeString) * 1000;
        
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        if (timer == null)
            timer = new Timer();
        
        timer.schedule(new CallAnswerTimerTask(this, context), callAlertTime);
    }
}
