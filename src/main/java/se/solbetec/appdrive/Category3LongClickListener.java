package se.solbetec.appdrive;

import android.content.Context;
import android.view.View;

import se.solbetec.util.PreferenceStore;

final class Category3LongClickListener implements View.OnLongClickListener
{
	final AppMainActivity activity;

	Category3LongClickListener(AppMainActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final boolean onLongClick(View view)
	{
		AppMainActivity.resetBackPressCount(this.activity);

		Context context = this.activity.getApplicationContext();
		// Category 3
		String category = "3";
		// The category is stored as the string "3". startAppService must follow so the screen
		// shows the new choice.
		PreferenceStore.putString(context, "gBtCategoryKey", category);
		AppMainActivity.startAppService(this.activity);
		return true;
	}
}
