/*
 * Robolectric tests for an incoming call while the service runs. Phone-state broadcasts, each sent
 * with the matching TelephonyManager call state, go through the call detector. It may then speak
 * the caller's name, play a ring signal, change or mute the ring volume and start
 * CallAnswerService. Setup installs a contacts provider, fixes the ring and music volumes,
 * switches conditions off and turns speech on. Answering is checked through the headset-hook key
 * broadcasts and the speakerphone state.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.idle;
import static se.solbetec.appdrive.TestDevice.startService;
import static se.solbetec.appdrive.TestDevice.store;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import se.solbetec.appdrive.optionmenu.RingSignalTest;

/** Job 14: an incoming call while the service runs, through the call detector AppService registers. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Three caller numbers: a starred contact, an unstarred contact and one the provider does not
     * know.
     */
    static final String STARRED = "+46701111111";
    static final String CONTACT = "+46702222222";
    static final String STRANGER = "+46703333333";

    /** The device's contacts: Anna is starred, Bo is not. */
    public static class Contacts extends TestDevice.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns, and an unknown number gets zero rows, which
            // reads as no contact.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is the URI's last path segment, as in a phone lookup URI.
            String number = uri.getLastPathSegment();
            String name = STARRED.equals(number) ? "Anna" : CONTACT.equals(number) ? "Bo" : null;
            if (name != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The starred column gets 1 or 0, and every other requested column gets the
                    // name.
                    row[i] = "starred".equals(projection[i]) ? (Object) (name.equals("Anna") ? 1 : 0) : name;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @After
    public void stop() throws ReflectiveOperationException {
        TestDevice.stopService();
        TestDevice.forgetRingtones();
    }

    AudioManager audio;
    TextToSpeech engine;

    @Before
    public void phoneWithContactsAndSpeech() {
        ProviderInfo contacts = new ProviderInfo();
        contacts.authority = "com.android.contacts";
        // Creating the provider with this authority lets the app's contact lookups reach it.
        Robolectric.buildContentProvider(Contacts.class).create(contacts);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Ring volume 5 is the baseline that later tests expect back after a call.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Makes this locale available to the shadow speech engine.
        ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("eng", "USA"));
        // conditions switched off, so they are met; speech on, repeated twice; answer after 1 s
        store("gBtDisableDevicesKey", true, "gBtTtsOnoffKey", true, "gBtTtsRepeatKey", "2",
                "gCallAlertTimeKey", "1", "gBtCategoryKey", "3", "gBtCallRejectActionKey", true);
    }

    void startWithEngine() {
        startService();
        // The service made the engine on start; its init is completed by hand with SUCCESS so
        // speech can run.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        // Clears the services started so far, so getNextStartedService sees only what the call
        // starts.
        shadowOf(app()).clearStartedServices();
    }

    void phoneState(String state, String number) {
        // The TelephonyManager state is set to match the broadcast, so code that reads either
        // source agrees.
        int callState = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE;
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    int spoken(String name) {
        int count = 0;
        for (String text : shadowOf(engine).getSpokenTextList()) {
            // Counts the texts that begin with the name, so the repeat setting of 2 shows as a
            // count of 2.
            count += text.startsWith(name) ? 1 : 0;
        }
        return count;
    }

    /** Runs the answer service the detector started, and lets its delay pass. */
    static void runAnswerService() throws InterruptedException {
        Intent started = shadowOf(app()).getNextStartedService();
        // Fails unless the next started service is CallAnswerService.
        assertEquals(CallAnswerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CallAnswerService.class, started).create().startCommand(0, 1);
        // Waits 3 s of real time, past the 1 s answer delay set up in phoneWithContactsAndSpeech.
        Thread.sleep(3000);
        idle();
    }

    static List<Integer> headsetHookKeys() {
        List<Integer> keys = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Every media-button broadcast must carry the headset hook, and the list records
                // its down and up actions in order.
                assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
                keys.add(key.getAction());
            }
        }
        return keys;
    }

    @Test
    public void ringingCallerIsSpokenAndAnsweredOnSpeaker() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(RingSignalTest.Ringtones.class).create(media);
        // Each media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the last one's state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 1));
        // Ring-signal index 2 makes the call play the default ringtone, seen as the last player
        // reaching STARTED.
        store("gCallRingsignalIndexKey", "2");
        startWithEngine();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(2, spoken("Bo"));
        // The ring volume of 5 from setup is saved as a string while the call is handled.
        assertEquals("5", TestDevice.prefs().getString("gSaveCallRingVolumeKey", null));
        runAnswerService();
        // One press of the headset hook, down then up, answers the call.
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), headsetHookKeys());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void callThatStopsRingingIsNotAnsweredAndVolumesComeBack() throws Exception {
        startWithEngine();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STARRED);
        // The ring volume is lowered mid-call, so the assertion below shows it restored to the
        // saved 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        runAnswerService();
        assertTrue(headsetHookKeys().isEmpty());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void offHookAndIdleUndoTheCall() throws Exception {
        store("gCallRingsignalIndexKey", "");      // the ring-signal dialog's neutral button
        startWithEngine();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        // peek leaves the answer intent queued, and the service is run by hand below.
        Intent answer = shadowOf(app()).peekNextStartedService();
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        // Going off hook stops the speech and puts the ring volume back.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(shadowOf(engine).isStopped());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // an answer scheduled before the call ended is dropped by the idle state, so it does not
        // pick up the next call that already rings when the delay is over
        Robolectric.buildService(CallAnswerService.class, answer).create().startCommand(0, 1);
        // Half a second into the 1 s delay, the idle state arrives.
        Thread.sleep(500);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, STRANGER);
        // Two more seconds take the run well past the delay.
        Thread.sleep(2000);
        idle();
        assertTrue(headsetHookKeys().isEmpty());
    }

    @Test
    public void callIsStillAnsweredWithNoEngineYetOrNoContacts() {
        store("gBtTtsOnoffKey", false);
        startService();
        // Clears the service start, so the call's CallAnswerService start is the next one.
        shadowOf(app()).clearStartedServices();
        store("gBtTtsOnoffKey", true);                  // turned on, its engine not yet made
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        // The answer does not wait for speech: the service starts even with no engine.
        assertEquals(CallAnswerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Registering null under the contacts authority leaves the lookup with no provider, and
        // the call is still answered.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        assertEquals(CallAnswerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void categoriesPickTheirCallersAndOthersAreSilenced() {
        // Category "1" lets only starred contacts through.
        store("gBtCategoryKey", "1");
        startWithEngine();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);     // not starred
        assertNull(shadowOf(app()).getNextStartedService());
        // A caller outside the category is not answered, and the ring is muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);            // the next broadcast unmutes
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STARRED);
        assertEquals(CallAnswerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Category "2" lets any contact through but not an unknown number.
        store("gBtCategoryKey", "2");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        assertEquals(CallAnswerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        assertNull(shadowOf(app()).getNextStartedService());

        // Category "0" with the reject action off still leaves the unknown caller unanswered.
        store("gBtCategoryKey", "0", "gBtCallRejectActionKey", false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void conditionsNotMetOrSecondCallLeaveTheCallAlone() {
        // Only the headset condition is on and no headset is plugged, so the conditions fail.
        store("gBtDisableDevicesKey", false, "gBtHeadsetKey", true, "gBtSpeedKey", "0",
                "gBtClosenessKey", false, "gBtOrientation3Key", "0", "gBtChargingKey", false);
        startWithEngine();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);      // no headset
        assertNull(shadowOf(app()).getNextStartedService());
        // When the conditions fail the name is not spoken either.
        assertEquals(0, spoken("Bo"));

        store("gBtDisableDevicesKey", true);
        // With conditions met again, MODE_IN_CALL marks a call already under way, so the ringing
        // one is a second call and is left alone.
        audio.setMode(AudioManager.MODE_IN_CALL);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, CONTACT);
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
