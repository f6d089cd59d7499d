/*
 * Handles an engine pick from a TitledListPreference. It saves the chosen package under a temp
 * key, shows a wait message with the engine title, and starts a data check bound to that package
 * through the parent, using the same request code as the API 14 path of TtsCheckChangeListener.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Intent;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;

import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

final class TtsEngineChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;
    TtsEngineChangeListener(OptionMenuPreferences menu)
    {
       parent = menu;
    }

	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		String val = (String) newValue;
		TitledListPreference tlpPriv = (TitledListPreference) preference;
		int index = tlpPriv.findIndexOfValue(val);
		String engineTitle = (String)tlpPriv.getEntries()[index];
		
		/* Store this for later use */
		PreferenceStore.putString(parent.getApplicationContext(), "gBtTtsEnginePackageTempKey", val);

		/* Test the newly selected engine */
		parent.ttsEnginePreference.setSummary(parent.getText(R.string.text_please_wait) + " " + engineTitle);
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		checkIntent.setPackage(val);
		parent.startActivityForResult(checkIntent, 1234320978);
		parent.ttsLanguagePreference.setSummary(R.string.title_checking_910);
		// Returning false leaves the stored engine value unchanged, so the choice is held only in
		// the temp key.
		return (false);
    }
}
