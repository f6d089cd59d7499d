/*
 * Broadcast receiver that starts AppService whenever an intent with an action arrives.
 * enableComponent and disableComponent switch the receiver's manifest component on and off at
 * runtime, which decides whether it receives broadcasts at all.
 */
package se.solbetec.appdrive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import se.solbetec.util.AppInfo;
import se.solbetec.util.Logger;

public class StartUpInternal extends BroadcastReceiver
{
    private static final String TAG = StartUpInternal.class.getSimpleName();

    public static void enableComponent(Context context)
    {
        PackageManager pm  = context.getPackageManager();
        ComponentName cn = new ComponentName(context, StartUpInternal.class);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableComponent(Context context)
    {
        PackageManager pm  = context.getPackageManager();
        ComponentName cn = new ComponentName(context, StartUpInternal.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Null intents and null actions are ignored; any other action starts the service.
        if ((intent == null) || (intent.getAction() == null))
            return;

        // Here the SD-card check is only logged and does not gate the start.
        boolean isInstalledOnSdCard = AppInfo.isInstalledOnSdCard(context);
        Logger.info(TAG, "100010::onReceive()intent.getAction()=" + intent.getAction() + ":isInstalledOnSdCard=" + isInstalledOnSdCard);

        String action = "se.solbetec.android.START_SERVICE";
        // The explicit class selects AppService; the action string travels along with the intent.
        Intent serviceIntent = new Intent(action);
        serviceIntent.setClass(context, AppService.class);
        try {
            context.startService(serviceIntent);
        } catch (Exception ex)
        {
            // A refused start is logged and not rethrown, so the receiver returns normally.
            Logger.error(TAG, "100050::onReceive()Unable to start service", ex);
        }
    }
}
