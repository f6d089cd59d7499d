/*
 * Draws every home-screen widget of this provider to show whether the service is on and whether
 * its conditions are met. onUpdate reads the service's running state and hands it to
 * refreshWidgets. refreshWidgets rebuilds each widget's RemoteViews and attaches a click broadcast
 * that goes to WidgetReceiver. The remaining lifecycle overrides only call the superclass.
 */
package se.solbetec.appdrive.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

public class WidgetProvider extends AppWidgetProvider {

	private static final String TAG = WidgetProvider.class.getSimpleName();
	
	/**
	 * on selects the on or off layout. The method queries the manager for all widget ids itself,
	 * so it redraws every placed widget; with none placed, the loop does nothing.
	 */
	public static void refreshWidgets(Context mContext, boolean on) {
		
		AppWidgetManager widgetManager = null;
		ComponentName cName = null;
		int[] ids = null;
		RemoteViews r = null;

		cName = new ComponentName(mContext, WidgetProvider.class);

		widgetManager = AppWidgetManager.getInstance(mContext);
		ids = widgetManager.getAppWidgetIds(cName);
		int n = ids.length;
		
		for (int i=0; i<n; i++) {
			
            // Evaluated on each pass with the same arguments, so every widget shows the same
            // state.
            boolean conditionsOk = AppAdmin.getInstance().meetsConditions(mContext, on);
			if (on == true) {
				r = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_on);
				// When on, there are three outcomes. Conditions met with the disable-devices
				// preference set show the conditions text and a white wheel. Conditions met
				// without it show the all-OK text and a green wheel. Conditions not met show a red
				// wheel.
				if (conditionsOk == true) {
					if (PreferenceStore.getBoolean(mContext, "gBtDisableDevicesKey", OptionMenuPreferences.DEFAULT_DISABLE_DEVICES)) {
	                	String condition = AppAdmin.getConditionsText(mContext, true);
	                	r.setTextViewText(R.id.id_condition, condition);
	                	r.setImageViewResource(R.id.id_status_indication, R.drawable.ic_action_wheel_white_big);
					} else {
						r.setTextViewText(R.id.id_condition, mContext.getText(R.string.widget_conditions_all_ok));
						r.setImageViewResource(R.id.id_status_indication, R.drawable.ic_action_wheel_green_big);
					}
				} else {
					r.setTextViewText(R.id.id_condition, mContext.getText(R.string.widget_conditions_not_all_ok));
					r.setImageViewResource(R.id.id_status_indication, R.drawable.ic_action_wheel_red_big);
				}
				r.setTextViewText(R.id.id_on_off_text, mContext.getText(R.string.widget_on));
			} else {
				// When off, the conditions check is skipped; the conditions text is still shown,
				// with a white wheel.
				r = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_off);
				String condition = AppAdmin.getConditionsText(mContext, true);
				r.setTextViewText(R.id.id_condition, condition);
				r.setTextViewText(R.id.id_on_off_text, mContext.getText(R.string.widget_off));
				r.setImageViewResource(R.id.id_status_indication, R.drawable.ic_action_wheel_white_big);
			}
			
			r.setTextViewText(R.id.id_category, AppAdmin.getCategoryLabel(mContext));
			
			int appWidgetId = ids[i];

			Intent intent = new Intent(mContext, WidgetReceiver.class);
            intent.setAction("se.solbetec.android.TOGGLE_SERVICE");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Tapping anywhere on the widget layout sends the toggle broadcast to WidgetReceiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            r.setOnClickPendingIntent(R.id.layout, pendingIntent);
            widgetManager.updateAppWidget(appWidgetId, r);

		}

	}
	

	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// The running state of the service decides the on or off layout. refreshWidgets redraws
		// all widgets, not only the ids passed in.
		boolean svcRunning = AppService.isServiceRunning(context.getApplicationContext());

		WidgetProvider.refreshWidgets(context.getApplicationContext(), svcRunning);
	}

}
