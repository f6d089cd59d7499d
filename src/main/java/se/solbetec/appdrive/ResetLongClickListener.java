package se.solbetec.appdrive;

import android.content.Context;
import android.view.View;

final class ResetLongClickListener implements View.OnLongClickListener
{
	final AppMainActivity activity;

	ResetLongClickListener(AppMainActivity activity)
	{
		super();
		this.activity = activity;
	}

	/**
	 * A long press stops everything, then redraws the category buttons and the wheel icon from the
	 * current service state.
	 */
	public final boolean onLongClick(View view)
	{
		AppMainActivity.resetBackPressCount(this.activity);
		AppMainActivity.stopAppService(this.activity);
		Context context = this.activity.getApplicationContext();
		this.activity.updateCategoryButtons(context);
		AppMainActivity.updateWheelIcon(this.activity.modeIcon, this.activity);
		return true;
	}
}
