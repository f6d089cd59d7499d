/*
 * After a list pick, sets the summary to the chosen entry's text and swaps the widget to the off
 * button for the first entry, otherwise to the on button; returning true keeps the new value.
 */
package se.solbetec.appdrive.optionmenu;

import android.preference.ListPreference;
import android.preference.Preference;

import se.solbetec.apprite.R;

final class ListEntryChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    ListEntryChangeListener(OptionMenuPreferences menu)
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

		// Only index 0 counts as off; for example, index 2 shows the on button.
		if(newEntryIndex == 0)
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_off);
		else
			listPrefPriv.setWidgetLayoutResource(R.layout.list_button_on);
		return (true);
    }
}
