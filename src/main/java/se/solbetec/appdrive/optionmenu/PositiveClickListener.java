/*
 * OK-button listener for RingsignalListPreference: it stops the preview ring tone and reports the
 * highlighted list position, as a decimal string, to the owner's change listener; the negative
 * case does nothing.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.DialogInterface;

import se.solbetec.util.AudioHelper;

final class PositiveClickListener
		implements DialogInterface.OnClickListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final RingsignalListPreference owner;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	PositiveClickListener( final RingsignalListPreference owner ) {
		this.owner = owner;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		switch( which ) {
			case DialogInterface.BUTTON_POSITIVE:
				AudioHelper.stopRingTone( owner.context, owner.selectedIndex - 1 );
				// The value is the position itself, e.g. position 4 gives "4", which
				// onPrepareDialogBuilder parses back with parseInt; changeListener must already be
				// set on the owner.
				owner.changeListener.onPreferenceChange( owner, Integer.toString( owner.selectedIndex ) );
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
		}
	}

}
