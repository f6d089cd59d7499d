/*
 * Click listener that finishes the OptionMenuActivity it holds; used on the back area.
 */
package se.solbetec.appdrive.optionmenu;

import android.view.View;

final class OptionMenuBackListener implements View.OnClickListener
{
    final OptionMenuActivity activity;

	OptionMenuBackListener(OptionMenuActivity parent)
    {
       activity = parent;
    }

	@Override
    public final void onClick(View view)
    {
		activity.finish();
	}
}
