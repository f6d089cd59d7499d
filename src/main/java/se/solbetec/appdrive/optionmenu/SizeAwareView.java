/*
 * A View that draws only what the default View draws and records its latest size from
 * onSizeChanged in the width and height fields, which stay 0 until the first layout pass. It keeps
 * a reference to the OptionMenuPreferences passed in at construction.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class SizeAwareView
		extends View {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	final OptionMenuPreferences preferences;

	int width  = 0;
	int height = 0;

	//////////////////////////////////////////////////////////////////
	// SETUP
	//////////////////////////////////////////////////////////////////
	public SizeAwareView( final OptionMenuPreferences parentObject, final Context context ) {
		super( context );
		this.preferences = parentObject;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	protected final void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
	}

	@Override
	protected final void onSizeChanged( final int w, final int h, final int oldw, final int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		// Stored after the superclass call so other code can read the size without querying the
		// view.
		this.width = w;
		this.height = h;
	}

}
