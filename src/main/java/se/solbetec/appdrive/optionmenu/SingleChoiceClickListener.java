/*
 * Item-tap listener for RingsignalListPreference: it records the tapped position in selectedIndex
 * and previews the matching ring tone, or stops playback when position 0 is tapped. Nothing is
 * reported until PositiveClickListener runs.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.DialogInterface;

import se.solbetec.util.AudioHelper;

final class SingleChoiceClickListener
		implements DialogInterface.OnClickListener {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final RingsignalListPreference owner;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	SingleChoiceClickListener( final RingsignalListPreference owner ) {
		this.owner = owner;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		// Position N maps to tone N-1, e.g. tapping position 3 plays tone 2, while position 0
		// passes -1 to stopRingTone.
		if( which == 0 ) {
			owner.selectedIndex = which;
			AudioHelper.stopRingTone( owner.context, which - 1 );
		} else {
			owner.selectedIndex = which;
			AudioHelper.playRingTone( owner.context, which - 1 );
		}
	}

}
