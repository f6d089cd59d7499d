/*
 * Change listener for list preferences that shows the chosen entry's text as the summary and
 * switches the widget layout: the first entry gets the off layout and any other entry the on
 * layout. It returns true so the new value is stored.
 */
package se.solbetec.appdrive.optionmenu;

import android.preference.ListPreference;
import android.preference.Preference;

import se.solbetec.apprite.R;

final class EntryListPreferenceListener
		implements Preference.OnPreferenceChangeListener {

	final OptionMenuPreferences preferences;

	EntryListPreferenceListener( final OptionMenuPreferences parentObject ) {
		this.preferences = parentObject;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final boolean onPreferenceChange( Preference preference, Object newValue ) {
		String value = (String) newValue;
		ListPreference lp = (ListPreference) preference;
		// A value missing from the entry values gives -1, and the array access below then throws.
		int index = lp.findIndexOfValue( value );
		String entry = lp.getEntries()[index].toString();
		lp.setSummary( entry );
		if( index == 0 ) {
			lp.setWidgetLayoutResource( R.layout.list_button_off );
		} else {
			lp.setWidgetLayoutResource( R.layout.list_button_on );
		}
		return true;
	}

}
