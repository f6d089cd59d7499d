/*
 * Broadcast receiver that, on the action se.solbetec.apprite.READ_STATUS, refreshes the mode icon
 * held by its OptionMenuPreferences through OptionMenuActivity.updateWheelIcon; any other action
 * is ignored.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StatusReadReceiver
		extends BroadcastReceiver {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final OptionMenuPreferences preferences;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	StatusReadReceiver( final OptionMenuPreferences preferences ) {
		this.preferences = preferences;
	}

	@Override
	public final void onReceive( Context context, Intent intent ) {
		// Comparing from the constant keeps a null action from throwing.
		if( "se.solbetec.apprite.READ_STATUS".equals( intent.getAction() ) ) {
			OptionMenuActivity.updateWheelIcon( preferences.modeIcon, preferences.activity );
		}
	}

}
