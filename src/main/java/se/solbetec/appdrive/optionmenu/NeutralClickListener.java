/*
 * Neutral-button listener for RingsignalListPreference: it stops the preview ring tone and reports
 * RingsignalListPreference.noValue as the new value to the owner's stored change listener; the
 * positive and negative cases do nothing.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.DialogInterface;

import se.solbetec.util.AudioHelper;

final class NeutralClickListener
		implements DialogInterface.OnClickListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final RingsignalListPreference owner;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	NeutralClickListener( final RingsignalListPreference owner ) {
		this.owner = owner;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		switch( which ) {
			case DialogInterface.BUTTON_POSITIVE:
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				AudioHelper.stopRingTone( owner.context, owner.selectedIndex - 1 );
				// Calls the listener directly, so setOnPreferenceChangeListener must have been
				// called on the owner first or changeListener is null; the returned boolean is not
				// checked here.
				owner.changeListener.onPreferenceChange( owner, RingsignalListPreference.noValue );
				break;
		}
	}

}
