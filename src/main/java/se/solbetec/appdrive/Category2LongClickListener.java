package se.solbetec.appdrive;

import android.content.Context;
import android.view.View;

import se.solbetec.util.PreferenceStore;

final class Category2LongClickListener implements View.OnLongClickListener
{
	final AppMainActivity activity;

	Category2LongClickListener(AppMainActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final boolean onLongClick(View view)
	{
		AppMainActivity.resetBackPressCount(this.activity);

		Context context = this.activity.getApplicationContext();
		// Category 2
		String category = "2";
		// The category is stored as the string "2". startAppService must follow so the screen
		// shows the new choice.
		PreferenceStore.putString(context, "gBtCategoryKey", category);
		AppMainActivity.startAppService(this.activity);
		return true;
	}
}
