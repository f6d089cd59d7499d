/*
 * Long-press handler that flips the disable-devices preference through
 * AppMainActivity.toggleDisableDevices. It then restarts AppService if it is running; otherwise it
 * refreshes the activity's dependency and service display from the toggle's result.
 */
package se.solbetec.appdrive;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

final class DisableDevicesLongClickListener implements View.OnLongClickListener
{
	final AppMainActivity activity;

	DisableDevicesLongClickListener(AppMainActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final boolean onLongClick(View view)
	{
		AppMainActivity.resetBackPressCount(this.activity);
		Context context = this.activity.getApplicationContext();
		String key = "gBtDisableDevicesKey";
		boolean defaultValue = OptionMenuPreferences.DEFAULT_DISABLE_DEVICES.booleanValue();
		boolean disableDevices = PreferenceStore.getBoolean(context, key, defaultValue);
		AppAdmin admin = AppAdmin.getInstance();
		boolean anyEnabled = admin.isAnyEnabled(this.activity.getApplicationContext());
		// The switch is refused only when the setting is currently on and AppAdmin reports nothing
		// enabled. In that case the toast explains why and the preference stays unchanged.
		if (disableDevices && !anyEnabled)
		{
			Toast.makeText(this.activity.getApplicationContext(), R.string.main_activity_no_defined_dependency, Toast.LENGTH_LONG).show();
		}
		else
		{
			AppMainActivity mainActivity = this.activity;
			boolean conditionMet = AppMainActivity.toggleDisableDevices(this.activity.getApplicationContext());
			boolean serviceRunning = AppService.isServiceRunning(this.activity.getApplicationContext());
			if (serviceRunning)
			{
				// Stopping and then starting restarts the running service under the new setting.
				AppMainActivity.stopAppService(this.activity);
				AppMainActivity.startAppService(this.activity);
			}
			else
			{
				this.activity.updateDependenciesStatus();
				this.activity.applyServiceState(this.activity.getApplicationContext(), conditionMet);
			}
		}

		// Returning true marks the long press as consumed, so no click event follows it.
		return true;
	}
}
