/*
 * Handles a change of the call ring signal list by writing the new value into the
 * RingsignalListPreference itself, deriving a summary, switching the on/off widget layout and
 * adding or removing the parent's ring volume preference in the audio category it was given. The
 * summary text is also saved under gCallRingsignalNameKey through the context passed in, and true
 * is returned so the change is kept.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

final class CallRingsignalChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    private final PreferenceCategory audioPreferences;
    private final Context context;

    CallRingsignalChangeListener(OptionMenuPreferences parent, PreferenceCategory p, Context parentContext)
    {
       this.parent = parent;
       audioPreferences = p;
       context = parentContext;
    }

	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		String aStringValue = (String) newValue;
		RingsignalListPreference listPrefPriv = (RingsignalListPreference) preference;
		listPrefPriv.setValue(aStringValue);
		int newEntryIndex = listPrefPriv.findIndexOfValue(aStringValue);
			
		String summaryText;

		// Index 0 (the first entry) and -1 (a value not found among the entries) both count as
		// off. For example, a value at index 3 takes entries[3] as its summary, gets the on button
		// and shows the volume setting.
		if((newEntryIndex == 0) || (newEntryIndex == -1))
		{
			summaryText = parent.getText(R.string.summary_121_off).toString();
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_off);
			audioPreferences.removePreference(parent.ringVolumePreference); /* Hide volume setting */
		}
		else
		{
			summaryText = listPrefPriv.getEntries()[newEntryIndex].toString();
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_on);
			audioPreferences.addPreference(parent.ringVolumePreference); /* Show volume setting */
		}
		PreferenceStore.putString(context, "gCallRingsignalNameKey", summaryText);
		listPrefPriv.setSummary(summaryText);
		return (true);
    }
}
