package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.Preference;

import java.util.Locale;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.TtsController;
import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

final class TtsLanguageChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parentPrefs;
    private final Context context;

    TtsLanguageChangeListener(OptionMenuPreferences parent, Context parentContext)
    {
       parentPrefs = parent;
       context = parentContext;
    }

	/**
	 * Accepts a language only if the TTS controller can apply it to the current engine. If
	 * applyLanguage returns below 0, the summary names the engine and the language, and false
	 * keeps the old value. On success the display name is saved and shown with a period, for
	 * example "English.".
	 */
	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		String val = (String) newValue;
		AppListPreference listPref = (AppListPreference) preference;
		int index = listPref.findIndexOfValue(val);
		String myDisplayName =  (String) listPref.getEntries()[index];

		// An empty engine name is used when no engine package is stored.
		String myEngineName = PreferenceStore.getString(parentPrefs.getApplicationContext(), "gBtTtsEnginePackageKey", "");

		String engineLabel = AppAdmin.getInstance().getTtsController().getEngineLabel(myEngineName);
		Locale selectedLanguage = TtsController.parseLocaleId(val);

		/* Reject the language if the current TTS engine cannot use it */
		if(AppAdmin.getInstance().getTtsController().applyLanguage(selectedLanguage) < 0)
		{
			final String preferenceSummary = parentPrefs.getText(R.string.title_not_available_920_language1) 
			 + " " + engineLabel + " " + parentPrefs.getText(R.string.title_not_available_920_language2)
			 + selectedLanguage.getDisplayName() + " " + parentPrefs.getText(R.string.title_not_available_920_language3);
	        preference.setSummary(preferenceSummary);
			return (false);
		}

		PreferenceStore.putString(context, "gBtTtsDisplayNameKey", myDisplayName);
        String preferenceSummary = myDisplayName + ".";
		preference.setSummary(preferenceSummary);
		return (true);
    }
}
