/*
 * Ties the notification switch to the foreground notification immediately, through
 * NotificationHelper, each time the user flips it.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.Preference;

import se.solbetec.appdrive.NotificationHelper;

final class NotificationRunningChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    private final Context context;

    NotificationRunningChangeListener(OptionMenuPreferences menu, Context parentContext)
    {
       parent = menu;
       context = parentContext;
    }

	/**
	 * Shows or removes the running service's foreground notification to match the new switch value.
	 * The change is always accepted, so the stored value follows the switch.
	 */
	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		// A non-Boolean value throws at this cast, and a null one throws when unboxed in the if.
		final Boolean vals = (Boolean) newValue;

		// True goes to refresh and false to stop, and neither branch checks whether the service
		// runs, unlike the detector switches.
		if(vals)
		{
			NotificationHelper.refreshForegroundNotification(context);
		}
		else
		{
			NotificationHelper.stopForegroundNotification(context);
		}
		return (true);
    }
}
