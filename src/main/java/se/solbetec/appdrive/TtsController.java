/*
 * Wraps an Android TextToSpeech engine. initialize or initWithDefaultEngine creates the engine
 * asynchronously, and the engine later calls onInit, which records the engine package, restores
 * the saved language from preferences and broadcasts a status intent. Language, pitch, speech
 * rate, volume and pause are read from PreferenceStore string keys and applied on demand. Static
 * helpers convert locales to and from an "ISO3 language,ISO3 country,variant" identifier and build
 * sorted display-name and id arrays for a chooser. Most instance methods check for a missing
 * engine and log or return an error code; release shuts the engine down so a later initialize can
 * recreate it.
 */
package se.solbetec.appdrive;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import se.solbetec.appdrive.detector.DetectorBluetoothHeadset;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

public class TtsController implements TextToSpeech.OnInitListener {
    
    private static final String TAG = TtsController.class.getSimpleName();
    
    /**
     * Null until createEngine runs and again after release, so callers test it before use.
     */
    private TextToSpeech tts;
    /**
     * Set by initialize or initWithDefaultEngine; createEngine, onInit, setBestPossibleLanguage
     * and the pause lookup in speak read preferences through it, so one of those two must be
     * called first.
     */
    private Context context = null;
    private int lastStatus = -1;
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);
    private TextToSpeech.OnUtteranceCompletedListener utteranceListener = new UtteranceCompletedListener(this);
    /**
     * Set by setPreferences and consumed by the next onInit, which hands it the resolved locale
     * and engine and then clears it, so each setPreferences yields at most one callback.
     */
    OptionMenuPreferences preferences;
    
    /**
     * Parallel to localeIds: index i of both arrays describes the same locale. Both are empty
     * until populateLocaleLists runs and are shared by all instances.
     */
    private static CharSequence[] displayNames = new CharSequence[0];
    private static CharSequence[] localeIds = new CharSequence[0];
    
    /**
     * Converts a locale object into the unique string identifier which can be
     * used to store the selection in preferences.
     */
    public static String localeToId(Locale l) {
        // Example: Locale.US gives "eng,USA,"; an empty variant leaves a trailing comma, which
        // parseLocaleId tolerates.
        return new StringBuilder(l.getISO3Language()).append(",").append(l.getISO3Country()).append(",").append(l.getVariant()).toString();
    }

    /**
     * Creates the Locale from the string value stored in preferences.
     */
    public static Locale parseLocaleId(final String localeId) {
        // split drops trailing empty strings, so "eng,USA," yields two tokens and the variant
        // falls back to "".
        String[] tokens = localeId.split(",");
        String lang = tokens.length > 0 ? tokens[0] : "";
        String country = tokens.length > 1 ? tokens[1] : "";
        String variant = tokens.length > 2 ? tokens[2] : "";
        return new Locale(lang, country, variant);
    }

    /**
     * The saved value is a percentage, so 75 becomes 0.75f; an unset or out-of-range value reads
     * as -1 and leaves the volume untouched.
     */
    public static void applySavedVolume(Context c) {
        int tmp = readSavedVolume(c);
        if (tmp >= 0) {
            final float newVol = ((float)tmp/100);
            AudioHelper.setMusicVolume(c, newVol);
        }
    }
    
    /**
     * Returns "" when the id is null, empty or lacks a language part, since createLocaleFromId
     * then yields null.
     */
    public static String getLocaleDisplayName(final String selectedLocaleId) {
        Locale selectedLocale = TtsController.createLocaleFromId(selectedLocaleId);
        return null != selectedLocale ? selectedLocale.getDisplayName() : "";
    }
    
    public static CharSequence[] getDisplayNames() {
        return displayNames;
    }

    public static CharSequence[] getLocaleIds() {
        return localeIds;
    }
    
    /**
     * Sorts the caller's list in place, then fills both arrays in that sorted order; an empty list
     * produces two empty arrays.
     */
    public static void populateLocaleLists(final List<Locale> locales) {

        Collator c = Collator.getInstance(Locale.getDefault());
        if (!locales.isEmpty()) {
            Collections.sort(locales, new LocaleNameComparator(c));
        }

        int count = 0;

        // Fresh arrays are allocated on each call, so arrays obtained earlier from the getters
        // keep their old contents.
        TtsController.displayNames = new CharSequence[locales.size()];
        TtsController.localeIds = new CharSequence[locales.size()];
        
        for (Locale locale : locales) {
            TtsController.displayNames[count] = locale.getDisplayName();
            TtsController.localeIds[count] = TtsController.localeToId(locale);
            count++;
        }
        
    }
    
    /**
     * Engine construction returns immediately and reports readiness later through onInit. Before
     * API 14 the three-argument constructor is unavailable, so the requested package is ignored.
     */
    private void createEngine(final String enginePackage) {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (null == enginePackage || "".equals(enginePackage)) {
                tts = new TextToSpeech(context, this);
            } else {
                tts = new TextToSpeech(context, this, enginePackage);
            }
        } else {
            tts = new TextToSpeech(context, this);
        }
        
        // Store the current engine in preferences if not set.
        if ("".equals(enginePackage)) {
            String engineFromTts = tts.getDefaultEngine();
            PreferenceStore.putString(context, "gBtTtsEnginePackageKey", engineFromTts);
        }        
        
    }
    
    /**
     * Stricter than parseLocaleId: returns null for a null or empty id, a missing language, or a
     * variant without a country. For example ",," splits into zero parts and gives null, while
     * "eng,,X" also gives null.
     */
    private static Locale createLocaleFromId(String selectedLocaleId) {
        Locale l = null;
        
        String lang = "";
        String country = "";
        String variant = "";
        
        if (null == selectedLocaleId || "".equals(selectedLocaleId)) {
            Logger.warn(TAG, "208410::createLocaleFromId()langesSelectedId=" + selectedLocaleId);
        } else {
            String[] parts = selectedLocaleId.split(",");
                
            if (parts.length > 0) {
                lang    = parts[0];
            }
            if (parts.length > 1) {
                country = parts[1];
            }
            if (parts.length > 2) {
                variant = parts[2];
            }
                            
            if (lang.length() > 0 && country.length() == 0 && variant.length() == 0) {
                l = new Locale(lang);
            } else if (lang.length() > 0 && country.length() > 0 && variant.length() == 0) {
                l = new Locale(lang, country);
            } else if (lang.length() > 0 && country.length() > 0 && variant.length() > 0) {
                l = new Locale(lang, country, variant);
            }
        }
        
        return l;
    }    
    
    /**
     * Returns the saved 0..100 value or -1; the default "-1" and out-of-range numbers both map to
     * -1, while a non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    private static int readSavedVolume (final Context c) {
        String tmp = PreferenceStore.getString(c, "gBtTtsVolumeKey", "-1");
        if (null != tmp && !tmp.equals("")) {
            int vol = Integer.parseInt(tmp);
            if (vol >= 0 &&  vol <= 100) {
                return vol;
            }
        }
        return -1;
    }
    
    /**
     * Make the TextToSpeech engine pick up and actually say something.
     * Returns -1 on error and 0 on success.
     */
    @SuppressWarnings("deprecation")
    public final int speak(final String text, final Context android_context) {
        // Stays -1 when there is no engine; otherwise it holds the status of the last call queued
        // to the engine.
        int ret = -1;
        
        if (null == tts) {
            Logger.warn(TAG, "208420::saySomethingByTts()Engine not init yet");
        } else {
            HashMap<String, String> parameters = new HashMap<String, String>();
            // Starts true when no wired headset is plugged in; a wired headset selects the voice
            // call stream and suppresses the trailing pause.
            boolean speakViaSpeaker = !AudioHelper.isWiredHeadsetOn(android_context);
            
            // Route the speech to the voice call stream when a headset is
            // plugged in. The volume parameter needs SDK 11 or later.
            if (!speakViaSpeaker) {
                parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    int volInt = readSavedVolume(android_context);
                    if (volInt >= 0) {
                        float vol = ((float)volInt/100);
                        parameters.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(vol));
                    }
                }
            }
            
            // A connected Bluetooth headset also counts as the speaker case, so the trailing pause
            // is queued even if a wired headset set the voice call stream above.
            speakViaSpeaker = DetectorBluetoothHeadset.isConnected(android_context) || speakViaSpeaker;
                        
            // Use the spoken text as utterance id.
            parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);                

            String defaultValue = "1";
            // Reads through the field context rather than android_context, so initialize must have
            // run. An empty or "-1" value falls back to 1 second.
            String tmp = PreferenceStore.getString(context, "gBtTtsPauseKey", defaultValue);
            if (null == tmp || "".equals(tmp) || "-1".equals(tmp)) {
                tmp = defaultValue;
            }
            int silencePauseSeconds = Integer.parseInt(tmp);
            
            // QUEUE_ADD appends to whatever is already queued instead of interrupting it, and ". "
            // is appended to the text.
            ret = tts.speak(text + ". ", TextToSpeech.QUEUE_ADD, parameters);
            if (speakViaSpeaker) {
                // For example, a pause setting of 2 queues 2000 ms of silence. When the silence is
                // queued, its status replaces the speak status in ret.
                ret = tts.playSilence(silencePauseSeconds*1000, TextToSpeech.QUEUE_ADD, parameters);
            }
            
        }
        
        return ret;
    }
    
    /**
     * Gets the human friendly label of the engine with the given package.
     * Before API level 14 the package name itself is returned.
     */
    public final String getEngineLabel(final String enginePackage) {
        // Stays null when there is no engine or no installed engine has the given package name; if
        // several match, the last one wins.
        String engineLabel = null;

        if (null == tts) {
            Logger.warn(TAG, "20450::getEngineNameOfTtsEnginePackage()engine not created yet");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                for (TextToSpeech.EngineInfo tmpEngine : engines) {
                    if (enginePackage.equals(tmpEngine.name)) {
                        engineLabel = tmpEngine.label;
                    }
                }
            } else {
                engineLabel = enginePackage;
            }
        }
        
        return engineLabel;
    }
    
    /**
     * Call this method when the TTS engine shall be stopped permanently.
     */
    public final void release() {
        if (null != this.tts) {
            this.tts.stop();
            this.tts.shutdown();
            // Clearing the reference lets initialize and initWithDefaultEngine create a new engine
            // later.
            this.tts = null;
        }
    }
    
    /**
     * Does nothing if an engine already exists. If the on/off preference is off, no engine is
     * created and later calls take their no-engine paths. An empty saved package makes
     * createEngine use the default engine and store its name.
     */
    public final void initialize(final Context c) {
        this.context = c;
        if (null == this.tts) {
            boolean isTtsOn = PreferenceStore.getBoolean(context, "gBtTtsOnoffKey", OptionMenuPreferences.DEFAULT_TTS_ON.booleanValue());
            if (isTtsOn) {
                String enginePackage = PreferenceStore.getString(context, "gBtTtsEnginePackageKey", "");
                createEngine(enginePackage);
            }
        }
    }
    
    public final synchronized void setPreferences(final OptionMenuPreferences p) {
        this.preferences = p;
    }
    
    /**
     * Returns the result of setLanguage, -1 for a null locale, -10 if the
     * language is not available and -11 if the engine is not created.
     */
    public final int applyLanguage(final Locale locale) {
        // isLanguageAvailable reports missing or unsupported languages with negative codes, so
        // only non-negative results reach setLanguage, whose own status, possibly negative, is
        // returned unchanged.
        int ret = -1;
        
        if (null == locale) {
            ret = -1;
        } else if (null != this.tts) {
            int isLanguageAvailable = this.tts.isLanguageAvailable(locale);            
            if (isLanguageAvailable >= 0) {
                ret = this.tts.setLanguage(locale);
            } else {
                ret = -10;
                Logger.warn(TAG, "208410::setTtsLanguage()Language is not available. Language=" + locale.getDisplayName() + ":isAvailable=" + isLanguageAvailable);
            }
            
        } else {
            Logger.warn(TAG, "208410::setTtsLanguage()Engine not initialized");
            ret = -11;
        }
                
        return ret;
    }
    
    /**
     * Passes null rather than "", so createEngine stores no package; onInit still stores the
     * default engine if none is saved.
     */
    public final void initWithDefaultEngine(final Context c) {
        this.context = c;
        if (null == this.tts) {
            this.createEngine(null);
        }
    }
    
    /**
     * The preference is a percentage: "150" gives pitch 1.5f, and empty or "-1" falls back to
     * "100", giving 1.0f. The preference is read even when no engine exists.
     */
    public final void applyPitch(final Context c) {
        String defaultValue = "100";
        String tmp = PreferenceStore.getString(c, "gBtTtsPitchKey", defaultValue);
        if (null == tmp || "".equals(tmp) || "-1".equals(tmp)) {
            tmp = defaultValue;
        }
        int pitchValuePercent = Integer.parseInt(tmp);

        float pitchValue = pitchValuePercent / 100.0f;
        
        if (null != tts) {
            int ret = tts.setPitch(pitchValue);
            if (ret != TextToSpeech.SUCCESS) {
                Logger.warn(TAG, "208434::setPitch()Failed to setPitch:ret=" + ret);
            }
        }
    }
    
    /**
     * Returns the package names of all installed engines, or null if the
     * engine isn't created.
     */
    public final String[] getEngineNames() {
        // Names follow the order of getEngines, so index i here matches index i of getEngineLabels
        // while the installed engines stay the same.
        String[] ret = null;
        
        if (null != tts) {
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            ret = new String[engines.size()];
            
            int count = 0;
            for (Iterator<TextToSpeech.EngineInfo> iterator = engines.iterator(); iterator.hasNext();) {
                TextToSpeech.EngineInfo enginesInfo = iterator.next();
                ret[count] = enginesInfo.name;
                count++;
            }
        }
        
        return ret;
    }
    
    /**
     * Same percentage scheme as applyPitch: "80" gives rate 0.8f, and empty or "-1" falls back to
     * 1.0f.
     */
    public final void applySpeechRate(final Context c) {
        String defaultValue = "100";
        String tmp = PreferenceStore.getString(c, "gBtTtsSpeechRateKey", defaultValue);
        if (null == tmp || "".equals(tmp) || "-1".equals(tmp)) {
            tmp = defaultValue;
        }
        int speechRatePercent = Integer.parseInt(tmp);

        float speechRate = speechRatePercent / 100.0f;
        
        if (null != tts) {
            int ret = tts.setSpeechRate(speechRate);
            if (ret != TextToSpeech.SUCCESS) {
                Logger.warn(TAG, "208436::setSpeechRate()Failed to setSpeechRate:ret=" + ret);
            }
        }
    }
    
    /**
     * Returns the human friendly labels of all installed engines, or null if
     * the engine isn't created.
     */
    public final String[] getEngineLabels() {
        String[] ret = null;
        
        if (null != tts) {
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            ret = new String[engines.size()];
            
            int count = 0;
            for (Iterator<TextToSpeech.EngineInfo> iterator = engines.iterator(); iterator.hasNext();) {
                TextToSpeech.EngineInfo enginesInfo = iterator.next();
                ret[count] = enginesInfo.label;
                count++;
            }
        }
        
        return ret;
    }
    
    /**
     * Returns null when there is no engine.
     */
    public final Locale getLanguage() {
        Locale l = null;
        if (null != tts) {
            l = tts.getLanguage();
        }
        return l;
    }
    
    /**
     * Tries the saved language, then US English and then the engine's current
     * language, and stores the one that worked in preferences.
     */
    public final Locale setBestPossibleLanguage() {
        // Read the saved language, defaulting to US English.
        String initialLocaleId = PreferenceStore.getString(context, "gBtTtsLanguageIdKey", "eng,USA,");
        // With the default id this becomes Locale("eng", "USA", "").
        Locale initialLocale = parseLocaleId(initialLocaleId);

        // Try to set the language to saved tts language on this platform.
        int appliedStatus = applyLanguage(initialLocale);
        // Any negative status counts as failure: -11 with no engine, -10 for an unavailable
        // language, or a negative setLanguage result.
        if (appliedStatus < 0) {
            Logger.warn(TtsController.TAG, "208433::setBestPossibleLanguage()Failed set langesSelectedId=" + initialLocaleId + ":ret=" + appliedStatus + " Use Local.US instead");
            
            // Fall back to US English and store the replacement in
            // preferences so the user can see it.
            Locale fallbackLocale = Locale.US;
            // If US English also fails, the engine's current language is used instead; with no
            // engine that is null, and null is returned.
            if (applyLanguage(fallbackLocale) < 0) {
                initialLocale = getLanguage();
                if (initialLocale == null) {
                    Logger.error(TtsController.TAG, "208433::setBestPossibleLanguage()We have a problem. Can't set langague. Failed with=" + initialLocaleId + " and " + fallbackLocale.getDisplayName() + " and no default langage");
                } else {
                    Logger.debug(TtsController.TAG, "208433::setBestPossibleLanguage()Okay with default=" + initialLocale.getDisplayName());
                    initialLocaleId = localeToId(initialLocale);
                    PreferenceStore.putString(context, "gBtTtsLanguageIdKey", initialLocaleId);
                    PreferenceStore.putString(context, "gBtTtsDisplayNameKey", initialLocale.getDisplayName());        
                }
            } else {
                // This literal equals localeToId(Locale.US), so the stored id round-trips through
                // parseLocaleId.
                PreferenceStore.putString(context, "gBtTtsLanguageIdKey", "eng,USA,");
                PreferenceStore.putString(context, "gBtTtsDisplayNameKey", fallbackLocale.getDisplayName());    
                initialLocale = fallbackLocale;
            }
        }
        
        // On success this is the locale that was requested, not the locale object the engine
        // reports.
        return initialLocale;
    }
    
    /**
     * Stops any ongoing speech or any queued speeches.
     * @return ret=0 on success
     */
    public final int stopSpeaking() {
        // Stays -1 without an engine; otherwise it holds the engine's stop status.
        int ret = -1;
        if (null != tts) {
            ret = tts.stop();
        }
        return ret;
    }

    @Override
    public void onInit(int status) {
        
        Locale loc = null;
 
        if (status == TextToSpeech.SUCCESS) {

            // Get the saved Tts engine from preferences.
            String enginePackage = PreferenceStore.getString(context, "gBtTtsEnginePackageKey", "");

            // The platform's default engine is stored only when no package is saved yet.
            String selectedTtsEngine = tts.getDefaultEngine();
            tts.setOnUtteranceCompletedListener(utteranceListener);
            
            // At first boot the saved engine will be empty.
            if ("".equals(enginePackage)) {
                PreferenceStore.putString(context, "gBtTtsEnginePackageKey", selectedTtsEngine);
            }
            
            String selectedLocaleId = PreferenceStore.getString(context, "gBtTtsLanguageIdKey", "eng,USA,");
            // ",," and empty ids skip the language step; createLocaleFromId would also map them to
            // null.
            if (null == selectedLocaleId || "".equals(selectedLocaleId) || ",,".equals(selectedLocaleId)) {
                loc = null;
            } else {
                loc = createLocaleFromId(selectedLocaleId);
            }
            // The engine used below comes from the controller held by AppAdmin, not from this.tts.
            TtsController tc = AppAdmin.getInstance().getTtsController();
            if (null != tc.tts) {
                if (null != loc) {
                    // Try to set the saved tts language on this platform.
                    // If it fails the engine keeps its current language.
                    int isLanguageAvailable = tc.tts.isLanguageAvailable(loc);
                    if (isLanguageAvailable >= 0) {
                        int searchStatus = tc.tts.setLanguage(loc);
                        if (searchStatus < 0) {
                            Logger.warn(TAG, "208410::setTtsLanguage()Failed set language. Language=" + loc.getDisplayName() + ":isAvailable=" + isLanguageAvailable + ":Default used=" + tc.tts.getLanguage().getDisplayName());
                        }
                    } else {
                        Logger.warn(TAG, "208410::setTtsLanguage()Language is not available. Language=" + loc.getDisplayName() + ":isAvailable=" + isLanguageAvailable + ":Default used=" + tc.tts.getLanguage().getDisplayName());
                    }
                }
                // loc is replaced by the engine's reported language whether or not setLanguage
                // succeeded, so the saved id reflects what the engine actually uses.
                loc = tc.tts.getLanguage();
            } else {
                Logger.warn(TAG, "208410::setTtsLanguage()Engine not initialized");
            }
            
            // Store the name of the language as read by the TTS engine.
            // Notice that loc is new object gotten from the engine. It is not
            // the object we fed into with the setLanguage call.
            if (null != loc) {
                selectedLocaleId = localeToId(loc);
                PreferenceStore.putString(context, "gBtTtsLanguageIdKey", selectedLocaleId);
            }
           
        } else {
            Logger.warn(TAG, "208438::onInit()Init of TTS went wrong:status=" + status);
            loc = null;
        }
                
        // On failed initialization loc is null, so the preferences callback receives a null locale
        // together with the stored engine package and its label.
        if (null != this.preferences) {
            String enginePackage = PreferenceStore.getString(context, "gBtTtsEnginePackageKey", "");
            String engineLabel = getEngineLabel(enginePackage);
            
            this.preferences.applyTtsLocale(loc, enginePackage, engineLabel);
            this.preferences = null;
        }
        
        // Tell the UI that the TTS status has changed.
        Intent intent = new Intent("se.solbetec.apprite.READ_STATUS");
        // Sent on both success and failure, so the UI refreshes either way.
        context.sendBroadcast(intent);
        
    }
}
