/*
 * Keeps the audio PreferenceCategory in step with the TTS check box. It uses preference fields
 * owned by OptionMenuPreferences and starts the TTS data check through that parent, so the check's
 * result is delivered to the parent.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

final class TtsCheckChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    private final PreferenceCategory audioPreferences;

    TtsCheckChangeListener(OptionMenuPreferences menu, PreferenceCategory p)
    {
       parent = menu;
       audioPreferences = p;
    }

	/**
	 * Enabling TTS starts the engine data check and shows the TTS settings. Disabling hides them,
	 * releases the TTS controller and shows the off summary. The check result comes back to the
	 * parent by request code.
	 */
	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		Boolean val = (Boolean) newValue;
		
		if(val)
		{
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

            //Check for engine preference support:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // From API 14 on, the engine package saved under gBtTtsEnginePackageKey is copied
                // to a temp key. When that package is non-empty, it binds the check intent to that
                // engine; an empty value leaves the intent unbound to any package.
                String packg = PreferenceStore.getString(parent.getApplicationContext(), "gBtTtsEnginePackageKey", "");
                /* Store this for later use */
                PreferenceStore.putString(parent.getApplicationContext(), "gBtTtsEnginePackageTempKey", packg);
                if (packg != null && !"".equals(packg)) {
                    checkIntent.setPackage(packg);
                }
                // This branch and the pre-API 14 branch use different request codes, so the parent
                // can tell which check replied.
                parent.startActivityForResult(checkIntent, 1234320978);
            }
            else
            {
                parent.startActivityForResult(checkIntent, 1234320977);
            }
			parent.ttsLanguagePreference.setSummary(R.string.title_checking_910);
            // Only the engine preference is null-checked, both here and when removing, so it may
            // be absent while the other three are expected to be set.
            if(parent.ttsEnginePreference != null)
            {
                audioPreferences.addPreference(parent.ttsEnginePreference);
            }
			audioPreferences.addPreference(parent.ttsLanguagePreference);
			audioPreferences.addPreference(parent.ttsRepeatPreference);
			audioPreferences.addPreference(parent.ttsVolumePreference);
		}
		else
		{
            if(parent.ttsEnginePreference != null)
            {
                audioPreferences.removePreference(parent.ttsEnginePreference);
            }
			audioPreferences.removePreference(parent.ttsLanguagePreference);
			audioPreferences.removePreference(parent.ttsRepeatPreference);
			audioPreferences.removePreference(parent.ttsVolumePreference);
			AppAdmin.getInstance().getTtsController().release();
			preference.setSummary(R.string.summary_910_off);
		}
		// Returning true in both branches lets the new check box value be saved.
		return (true);
    }
}
