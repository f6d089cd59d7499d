/*
 * Implements the global layout callback with an empty body, so adding it to a view tree observer
 * changes nothing on layout.
 */
package se.solbetec.appdrive.optionmenu;

import android.view.ViewTreeObserver;

/**
 * Layout listener of the preferences screen's container; a layout pass asks nothing of it.
 */
final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final OptionMenuPreferences parent;

    LayoutReadyListener(OptionMenuPreferences menu)
    {
       parent = menu;
    }

	@Override
    public final void onGlobalLayout()
    {
	}
}
