/*
 * Handles the list preference that sets the speed condition. The chosen value's index picks the
 * off or on button and summary, and it also decides whether the speed delay preference is removed
 * from the given category or added back. Only while the service runs is the speed detector stopped
 * or started. The category and the parent's speedDelayPreference must already exist when a change
 * arrives, since both are used on every change.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.apprite.R;

/**
 * Works like the orientation listener but drives the speed detector. It also shows the speed delay
 * preference only while an entry other than the first is chosen.
 */
final class SpeedListPreferenceListener
		implements Preference.OnPreferenceChangeListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	// Parent class instance
	final OptionMenuPreferences preferences;

	/**
	 * The category holding speedDelayPreference; the delay row is hidden and shown only by
	 * removing it from and adding it to this group.
	 */
	private final PreferenceCategory category;
	private final Context            context;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	SpeedListPreferenceListener( final OptionMenuPreferences parent, final PreferenceCategory category, final Context context ) {
		this.preferences = parent;
		this.category = category;
		this.context = context;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final boolean onPreferenceChange( Preference preference, Object newValue ) {

		final String value = (String) newValue;
		final ListPreference lp = (ListPreference) preference;
		// The index follows the entry values. For example, a value at position 2 gives index 2,
		// and the label comes from the entry at position 2.
		final int index = lp.findIndexOfValue( value );
		// A value missing from the entries gives index -1, and this lookup throws.
		String entry = lp.getEntries()[index].toString();

		if( index == 0 ) {
			lp.setWidgetLayoutResource( R.layout.list_button_off );
			// The off summary is the entry alone, and with no prefix it keeps its case.
			lp.setSummary( entry );
			// The delay preference is hidden while the first entry is chosen. The else branch adds
			// it back.
			category.removePreference( preferences.speedDelayPreference );
		} else {
			lp.setWidgetLayoutResource( R.layout.list_button_on );
			// Unlike the orientation listener, the entry keeps its case here: the prefix text, a
			// space, then the entry as listed.
			lp.setSummary( preferences.getText( R.string.summary_82_on ) + " " + entry );
			// Choosing between two nonzero entries adds it again while it is shown.
			// PreferenceGroup.addPreference returns early for a preference it already holds, so no
			// duplicate appears.
			category.addPreference( preferences.speedDelayPreference );
		}

		// The detector is touched only while the service runs. The stored value changes either
		// way, since true is returned.
		if( AppService.isServiceRunning( context ) ) {
			if( index == 0 ) {
				AppAdmin.getInstance().getSpeedDetector().stop( context );
			} else {
				// After start, GPS fixes reach the detector, as the speed test in
				// ConditionEventsTest drives it with simulated locations.
				AppAdmin.getInstance().getSpeedDetector().start( context );
			}
		}

		return true;
	}

}
