/*
 * Reflects a list choice in its row: the summary becomes the selected entry's text, and the widget
 * layout becomes the off button for the first entry or the on button otherwise; true accepts the
 * value.
 */
package se.solbetec.appdrive.optionmenu;

import android.preference.ListPreference;
import android.preference.Preference;

import se.solbetec.apprite.R;

final class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    ListSummaryChangeListener(OptionMenuPreferences menu)
    {
       parent = menu;
    }

	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		String aStringValue = (String) newValue;
		ListPreference listPrefPriv = (ListPreference) preference;
		int newEntryIndex = listPrefPriv.findIndexOfValue(aStringValue);
		listPrefPriv.setSummary(listPrefPriv.getEntries()[newEntryIndex].toString());

		// The first entry (index 0) is the off state, and every later index is on.
		if(newEntryIndex == 0)
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_off);
		else
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_on);
		return (true);
    }
}
