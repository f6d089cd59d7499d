/*
 * Change listener for the proximity check box. While the app service runs, checking the box tries
 * to enable the closeness detector's sensor and unchecking it disables the sensor; when the
 * service is not running, only the stored value changes. If enabling fails, the box is unchecked,
 * disabled and given an explanatory summary, and the change is rejected.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.apprite.R;

final class ProximityPreferenceListener
		implements Preference.OnPreferenceChangeListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final OptionMenuPreferences preferences;

	private final Context        context;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	ProximityPreferenceListener( final OptionMenuPreferences parentObject, final Context context ) {
		this.preferences = parentObject;
		this.context = context;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final boolean onPreferenceChange( Preference preference, Object newValue ) {

		final Boolean value = (Boolean) newValue;
		final CheckBoxPreference cbp = (CheckBoxPreference) preference;

		// Sensor state is touched only while the service is running; otherwise the new value is
		// simply accepted.
		if( AppService.isServiceRunning( context ) ) {
			if( value ) {
				// The sensor could not be started, so the option is disabled
				if( !AppAdmin.getInstance().getClosenessDetector().enableSensor( context ) ) {
					cbp.setChecked( false );
					cbp.setEnabled( false );
					cbp.setSummaryOff( preferences.getText( R.string.dialog_missing_proximity_91 ) );
					// Returning false keeps the requested true value from being stored;
					// setChecked(false) above has already stored false.
					return false;
				}
			} else {
				AppAdmin.getInstance().getClosenessDetector().disableSensor( context );
			}
		}

		return true;
	}

}
