/*
 * Counterpart of StartUpInternal for installs on the SD card. It starts AppService only when the
 * app is installed there and the service is not already running, and it too can be enabled or
 * disabled as a component at runtime.
 */
package se.solbetec.appdrive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import se.solbetec.util.AppInfo;
import se.solbetec.util.Logger;

public class StartUpSdCard extends BroadcastReceiver
{
    private static final String TAG = StartUpSdCard.class.getSimpleName();

    public static void enableComponent(Context context)
    {
        PackageManager pm  = context.getPackageManager();
        ComponentName cn = new ComponentName(context, StartUpSdCard.class);
        // DONT_KILL_APP keeps the process alive across the state change.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableComponent(Context context)
    {
        PackageManager pm  = context.getPackageManager();
        ComponentName cn = new ComponentName(context, StartUpSdCard.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ((intent == null) || (intent.getAction() == null))
            return;

        boolean isInstalledOnSdCard = AppInfo.isInstalledOnSdCard(context);
        // Both conditions must hold; otherwise the broadcast is dropped without logging. The
        // running check keeps repeated broadcasts from sending extra start requests.
        if (isInstalledOnSdCard && !AppService.isServiceRunning(context))
        {
            Logger.info(TAG, "110010::onReceive()intent.getAction()=" + intent.getAction() + ":isInstalledOnSdCard=" + isInstalledOnSdCard);

            String action = "se.solbetec.android.START_SERVICE";
            Intent serviceIntent = new Intent(action);
            // The explicit class targets AppService; the action string only travels along with the
            // intent.
            serviceIntent.setClass(context, AppService.class);
            try
            {
                context.startService(serviceIntent);
            }
            catch (Exception ex)
            {
                // A failed start is logged, not rethrown.
                Logger.error(TAG, "110050::onReceive()Unable to start service", ex);
            }
        }
    }
}
