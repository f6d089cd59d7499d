/*
 * Keeps the power-connected detector's registration in step with the charging switch on the
 * options screen. The listener only changes the detector, through the AppAdmin instance that
 * getInstance() returns. Because it always returns true, the stored switch value follows the
 * user's choice whether or not the service runs.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.Context;
import android.preference.Preference;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;

final class ChargingToggleListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;
    private final Context context;

    ChargingToggleListener(OptionMenuPreferences menu, Context parentContext)
    {
       parent = menu;
       context = parentContext;
    }

	/**
	 * Enables or disables charging detection, but only while the service is running. When it is
	 * stopped nothing else happens, and the new value is still accepted.
	 */
	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		// The cast expects a switch-type preference that delivers a Boolean, and unboxing in the
		// if throws on null.
		final Boolean vals = (Boolean) newValue;

		if(AppService.isServiceRunning(context))
		{
			if(vals)
	        {
				// Registering from here acts on the detector that AppAdmin.getInstance() hands
				// out, so the running service sees the change at once.
				AppAdmin.getInstance().getPowerConnectedDetector().register(context);
	        }
	        else
	        {
	    	    // Unregistering stops the detector from listening, and no power broadcast reaches
	    	    // it after this.
	    	    AppAdmin.getInstance().getPowerConnectedDetector().unregister(context);
	        }
		}
		return (true);
    }
}
