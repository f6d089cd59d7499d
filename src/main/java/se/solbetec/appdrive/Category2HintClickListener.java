package se.solbetec.appdrive;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import se.solbetec.apprite.R;

/**
 * A short tap only resets the back-press count and shows a hint to long-press instead.
 */
final class Category2HintClickListener implements android.view.View.OnClickListener
{
	final AppMainActivity activity;

	Category2HintClickListener(AppMainActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final void onClick(View view)
	{
		AppMainActivity.resetBackPressCount(this.activity);
		Context context = this.activity.getApplicationContext();
		Toast.makeText(context, R.string.longclick_instead, Toast.LENGTH_SHORT).show();
	}
}
