/*
 * Registered by OptionMenuActivity while resumed; on a READ_STATUS broadcast it refreshes the main
 * screen's status icons and wheel icon.
 */
package se.solbetec.appdrive.optionmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StatusReceiver extends BroadcastReceiver
{
	final OptionMenuActivity activity;

	StatusReceiver(OptionMenuActivity parent)
	{
		activity = parent;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if("se.solbetec.apprite.READ_STATUS".equals(intent.getAction()))
		{
			// Other screens leave mainActivity null, so they ignore the broadcast.
			if(activity.mainActivity != null)
			{
				activity.mainActivity.updateStatusIcons(context);
				OptionMenuActivity.updateWheelIcon(activity.modeIcon, activity.mainActivity);
			}
		}
	}
}
