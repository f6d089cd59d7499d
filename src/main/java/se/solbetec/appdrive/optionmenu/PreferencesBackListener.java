/*
 * Click listener that closes the OptionMenuPreferences screen it holds when clicked.
 */
package se.solbetec.appdrive.optionmenu;

import android.view.View;

final class PreferencesBackListener implements View.OnClickListener
{
    final OptionMenuPreferences parent;

    PreferencesBackListener(OptionMenuPreferences menu)
    {
       parent = menu;
    }

	@Override
    public final void onClick(View view)
    {
		parent.finish();
	}
}
