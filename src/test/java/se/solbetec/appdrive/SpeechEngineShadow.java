/*
 * Answers TextToSpeech.getLanguage from the language Robolectric recorded. With none set it
 * returns the JVM default locale. Otherwise it looks among the JVM's locales for one without a
 * variant whose ISO3 language and country equal the set locale's codes. It returns that match, or
 * the set locale unchanged when nothing matches.
 */
package se.solbetec.appdrive;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The speech engine's answer to getLanguage, which Robolectric's shadow leaves to an engine
 * service it never binds: the language last set, or the device's, given with two-letter codes
 * the JVM's Locale turns into the ISO3 codes the app stores. Registered in robolectric.properties.
 */
@Implements(TextToSpeech.class)
public class SpeechEngineShadow extends ShadowTextToSpeech {

    @Implementation
    protected Locale getLanguage() {
        Locale set = getCurrentLanguage();
        if (set == null) {
            return Locale.getDefault();
        }
        // Example: a set locale with language eng and country USA matches the available en_US,
        // whose ISO3 codes are eng and USA.
        for (Locale known : Locale.getAvailableLocales()) {
            try {
                // Requiring an empty variant keeps a variant locale from being returned in place
                // of the plain one.
                if (known.getVariant().isEmpty() && set.getLanguage().equals(known.getISO3Language())
                        && set.getCountry().equals(known.getISO3Country())) {
                    return known;
                }
            } catch (java.util.MissingResourceException e) {
                // a region without an ISO3 code is not one an engine names
            }
        }
        return set;
    }
}
