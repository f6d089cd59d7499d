/*
 * Change listener for a list preference that sets its summary to an on or off prefix string
 * followed by the chosen entry and switches the widget layout to match; it returns true so the
 * value is stored.
 */
package se.solbetec.appdrive.optionmenu;

import android.preference.ListPreference;
import android.preference.Preference;

import se.solbetec.apprite.R;

final class SummaryListPreferenceListener
		implements Preference.OnPreferenceChangeListener {

	// Parent class instance
	final OptionMenuPreferences preferences;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	SummaryListPreferenceListener( OptionMenuPreferences parentObject ) {
		this.preferences = parentObject;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final boolean onPreferenceChange( Preference preference, Object newValue ) {
		String value = (String) newValue;
		ListPreference lp = (ListPreference) preference;
		// An unknown value gives -1 and the array access below then throws.
		int index = lp.findIndexOfValue( value );
		String entry = lp.getEntries()[index].toString();

		// The first entry counts as off and is lowercased after the off prefix, e.g. entry "Never"
		// gives the off text, a space and "never"; any other entry keeps its case after the on
		// text.
		if( index == 0 ) {
			lp.setWidgetLayoutResource( R.layout.list_button_off );
			entry = entry.toLowerCase();
			lp.setSummary( preferences.getText( R.string.summary_83_off ) + " " + entry );
		} else {
			lp.setWidgetLayoutResource( R.layout.list_button_on );
			lp.setSummary( preferences.getText( R.string.summary_83_on ) + " " + entry );
		}
		return true;
	}

}
