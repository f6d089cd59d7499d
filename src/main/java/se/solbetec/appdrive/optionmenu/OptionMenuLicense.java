/*
 * License screen that only sets layoutId to the license layout before super.onCreate runs; all
 * other setup is left to OptionMenuActivity.
 */
package se.solbetec.appdrive.optionmenu;

import android.os.Bundle;

import se.solbetec.apprite.R;

public class OptionMenuLicense
		extends OptionMenuActivity {

	private static final String TAG = OptionMenuLicense.class.getSimpleName();

	//////////////////////////////////////////////////////////////////
	// LIFECYCLE
	//////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		layoutId = R.layout.activity_license;

		super.onCreate( savedInstanceState );

	}

}
