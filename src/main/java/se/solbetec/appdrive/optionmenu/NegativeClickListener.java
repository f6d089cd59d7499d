/*
 * Cancel-button listener for RingsignalListPreference that stops the preview ring tone; the
 * positive case does nothing, and no preference change is reported.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.DialogInterface;

import se.solbetec.util.AudioHelper;

final class NegativeClickListener
		implements DialogInterface.OnClickListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final RingsignalListPreference owner;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	NegativeClickListener( final RingsignalListPreference owner ) {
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
				// List position N maps to ring tone index N-1, so position 0 passes -1, the same
				// mapping SingleChoiceClickListener uses.
				AudioHelper.stopRingTone( owner.context, owner.selectedIndex - 1 );
				break;
		}
	}

}
