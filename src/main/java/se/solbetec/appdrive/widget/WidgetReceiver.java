/*
 * Receives the toggle broadcast from a widget tap and passes the context and intent unchanged to
 * AppService.handleToggleIntent.
 */
package se.solbetec.appdrive.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.solbetec.appdrive.AppService;

public class WidgetReceiver extends BroadcastReceiver {

	private static final String TAG = WidgetReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
        AppService.handleToggleIntent(context, intent);
    }
}
