/*
 * Handles the list preference that picks an orientation. The new value is looked up in the list's
 * values to find its index. That index sets the row's button layout and summary and, only while
 * the service runs, whether the orientation detector is registered or stopped. The summary and
 * widget are set before the detector is touched, so the row reflects the choice even when the
 * service is stopped.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.apprite.R;

/**
 * Updates the summary and button layout for the chosen entry, and starts or stops the orientation
 * detector while the service runs. Index 0 means off and any other index means on.
 */
final class OrientationListPreferenceListener
		implements Preference.OnPreferenceChangeListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final OptionMenuPreferences preferences;

	private final Context           context;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	OrientationListPreferenceListener( final OptionMenuPreferences parentObject, final Context context ) {
		this.preferences = parentObject;
		this.context = context;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final boolean onPreferenceChange( Preference preference, Object newValue ) {
		String value = (String) newValue;
		ListPreference lp = (ListPreference) preference;
		// The index is the position of the value in the list's entry values, and the entry at that
		// same position is its shown label.
		int index = lp.findIndexOfValue( value );
		// findIndexOfValue gives -1 for a value not in the list, and this lookup then throws.
		String entry = lp.getEntries()[index].toString();
		if( index == 0 ) {
			// Index 0 shows the off button and uses the entry as the whole summary, with no
			// prefix.
			lp.setWidgetLayoutResource( R.layout.list_button_off );
			lp.setSummary( entry );
		} else {
			lp.setWidgetLayoutResource( R.layout.list_button_on );
			// Only the "on" summary lowercases the entry, since there it follows a prefix text.
			entry = entry.toLowerCase();
			// Example: an entry "Standing" becomes the on prefix text, a space, then "standing".
			lp.setSummary( preferences.getText( R.string.summary_100_on ) + " " + entry );
		}

		// Returning true below stores the value whether or not the detector was touched.
		if( AppService.isServiceRunning( context ) ) {
			if( index == 0 ) {
				AppAdmin.getInstance().getOrientationDetector().stop( context );
			} else {
				// Any index other than 0 registers the detector, so moving from one orientation to
				// another registers it again.
				AppAdmin.getInstance().getOrientationDetector().register( context );
			}
		}
		return true;

	}

}
