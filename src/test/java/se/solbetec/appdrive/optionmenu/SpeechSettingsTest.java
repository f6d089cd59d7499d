/*
 * Tests the speech entries of OptionMenuPreferences against two fake TTS engines. Before each
 * test, both engines are registered as TTS services, the first is made the system default, only US
 * English is made available to ShadowTextToSpeech, and speech is stored as off. Turning speech on
 * makes the screen start a voice-data check. answerCheck gives the engine's reply and then
 * completes the start of the engine made afterwards, so the language summary and TtsController's
 * display names can be read. Further checks cover refusing a language, checking a newly chosen
 * engine, and hiding the entries when speech goes off.
 */
package se.solbetec.appdrive.optionmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import se.solbetec.appdrive.TtsController;
import se.solbetec.apprite.R;

/** Job 9: switching speech on, the voice-data check's answer, the language and the engine. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsTest {

    Context app;
    OptionMenuPreferences screen;

    @Before
    public void twoEnginesAndEnglish() {
        app = RuntimeEnvironment.getApplication();
        // Each engine gets a ResolveInfo for the TTS service intent, with the label taken from
        // after the last dot, "one" or "two".
        for (String engine : new String[] {"com.example.tts.one", "com.example.tts.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = engine;
            info.serviceInfo.name = engine + ".Service";
            info.serviceInfo.nonLocalizedLabel = engine.substring(engine.lastIndexOf('.') + 1);
            info.serviceInfo.applicationInfo = new ApplicationInfo();
            if (engine.endsWith("one")) {
                info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;   // the device's own engine
            }
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
        }
        // Only this locale is available, so German from the voice list is refused later on.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("eng", "USA"));
        // The first engine is the default, which is why its label "one" appears in the refusal
        // text.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.example.tts.one");
        // Speech starts off, so the first tap turns it on and starts the check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gBtTtsOnoffKey", false).commit();
        screen = Robolectric.buildActivity(OptionMenuPreferences.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String key) {
        UserTaps.tap(screen, key);
    }

    void choose(String key, int row) {
        UserTaps.choose(screen, key, row);
    }

    /** Answers the voice-data check the way an engine does. */
    void answerCheck(String... voices) {
        // Takes the pending check off the queue; the assertion fails if the screen started no
        // activity for result, or a different one.
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The voices go as language-country tags under the string value of
        // TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, with the result code CHECK_VOICE_DATA_PASS.
        Intent data = new Intent().putStringArrayListExtra("availableVoices", new ArrayList<>(Arrays.asList(voices)));
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, data);
        idle();
        // the re-created engine finishes its start
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    /**
     * String.valueOf gives "null" for an entry with no summary; a removed key throws
     * NullPointerException.
     */
    String summary(String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    @Test
    public void speechOnChecksVoicesFillsLanguagesAndRecreatesEngine() {
        tap("gBtTtsOnoffKey");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gBtTtsOnoffKey", false));
        assertNotNull(screen.findPreference("gBtTtsLanguageIdKey"));
        // Until the check is answered, the language entry shows the checking text.
        assertEquals(screen.getString(R.string.title_checking_910), summary("gBtTtsLanguageIdKey"));

        // en-US and de-DE become display names in the order given.
        answerCheck("en-US", "de-DE");
        assertEquals(Arrays.asList(Locale.US.getDisplayName(), Locale.GERMANY.getDisplayName()),
                Arrays.asList((Object[]) TtsController.getDisplayNames()));
        // the engine's onInit reports its language back to the screen
        assertTrue(summary("gBtTtsLanguageIdKey"), summary("gBtTtsLanguageIdKey").endsWith(Locale.US.getDisplayName()));
        assertTrue(screen.findPreference("gBtTtsEnginePackageKey").isEnabled());

        // a language the engine can't speak is refused
        choose("gBtTtsLanguageIdKey", 1);
        // The summary names engine one and the refused language by its display name, and the
        // stored language keeps its earlier value, so the refusal writes nothing.
        assertEquals(screen.getString(R.string.title_not_available_920_language1) + " one "
                + screen.getString(R.string.title_not_available_920_language2) + new Locale("deu", "DEU").getDisplayName()
                + " " + screen.getString(R.string.title_not_available_920_language3), summary("gBtTtsLanguageIdKey"));
        assertEquals("eng,USA,", PreferenceManager.getDefaultSharedPreferences(app).getString("gBtTtsLanguageIdKey", null));
    }

    @Test
    public void choosingAnEngineChecksThatEngine() {
        tap("gBtTtsOnoffKey");
        answerCheck("en-US");
        // Row 1 picks the second engine. The screen must start a new check aimed at that engine's
        // package and show the please-wait text meanwhile.
        choose("gBtTtsEnginePackageKey", 1);
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals("com.example.tts.two", check.intent.getPackage());
        assertTrue(summary("gBtTtsEnginePackageKey").startsWith(screen.getString(R.string.text_please_wait)));
    }

    @Test
    public void speechOffHidesItsEntries() {
        // The first tap's check is never answered, yet the second tap still stores false and
        // removes the language entry.
        tap("gBtTtsOnoffKey");
        tap("gBtTtsOnoffKey");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gBtTtsOnoffKey", true));
        assertEquals(null, screen.findPreference("gBtTtsLanguageIdKey"));
    }
}
