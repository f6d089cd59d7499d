/*
 * Help screen that only sets layoutId to the help layout before super.onCreate runs; all other
 * setup is left to OptionMenuActivity.
 */
package se.solbetec.appdrive.optionmenu;

import android.os.Bundle;

import se.solbetec.apprite.R;

public class OptionMenuHelp
		extends OptionMenuActivity {

	private static final String TAG = OptionMenuHelp.class.getSimpleName();

	//////////////////////////////////////////////////////////////////
	// LIFECYCLE
	//////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		layoutId = R.layout.activity_help;

		super.onCreate( savedInstanceState );

	}

}
