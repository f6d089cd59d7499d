/*
 * Builds and posts the app's status notification. showStatusNotification asks AppAdmin whether the
 * service conditions hold, picks the filled or empty wheel through buildStatusNotification and
 * posts under id 144144. buildNotificationWithIcon sits behind both builders and applies the
 * ticker, sound and vibrate preferences. cancelNotifications removes the notification, and the
 * foreground-notification methods forward to AppService only while that service runs.
 */
package se.solbetec.appdrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.apprite.R;
import se.solbetec.util.PreferenceStore;

public class NotificationHelper
{
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Builds a general notification with the filled small icon and the white large wheel, without
     * regard to the condition state.
     */
    public static Notification buildNotification(Context context, CharSequence ticker, CharSequence notificationTitle, CharSequence notificationBody)
    {
        int iconId = R.drawable.ic_notification_wheel_filled;
        Bitmap iconLargeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_wheel_white2);
        return buildNotificationWithIcon(context, ticker, notificationTitle, notificationBody, iconId, iconLargeBitmap);
    }

    /**
     * Picks the builder by platform level. Above Jelly Bean it uses the framework
     * Notification.Builder; below it, the support NotificationCompat.Builder if that class loads,
     * otherwise the old Notification constructor with setLatestEventInfo. The first two set both
     * icons, while the oldest path sets only the small icon.
     */
    private static Notification buildNotificationWithIcon(Context context, CharSequence ticker, CharSequence notificationTitle, CharSequence notificationBody, int iconId, Bitmap iconLargeBitmap)
    {
        Notification notification = null;
        // Starts false and is set only by the reflection probe below, so on the framework-builder
        // branch it is never read.
        boolean isSupportLibraryAvailable = false;
        String soundAlertKey = "gBtSoundAlertKey";
        boolean soundAlertDefault = OptionMenuPreferences.DEFAULT_SOUND_ALERT.booleanValue();
        boolean soundAlert = PreferenceStore.getBoolean(context, soundAlertKey, soundAlertDefault);
        String vibrateKey = "gBtVibrateKey";
        boolean vibrateDefault = OptionMenuPreferences.DEFAULT_VIBRATE.booleanValue();
        boolean vibrate = PreferenceStore.getBoolean(context, vibrateKey, vibrateDefault);
        String tickerKey = "gBtNotificationTickerTextKey";
        boolean tickerDefault = OptionMenuPreferences.DEFAULT_TICKER.booleanValue();
        boolean showTicker = PreferenceStore.getBoolean(context, tickerKey, tickerDefault);
        
        Intent notificationIntent = new Intent(context, AppMainActivity.class);
        // NEW_TASK is needed when the intent may start from a non-activity context; CLEAR_TASK
        // makes a tap open AppMainActivity in a fresh task, replacing the activities already in
        // it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with no flags means repeated calls map to the same PendingIntent for this
        // intent, so every notification opens the same screen.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            0);

        // The test is strictly greater than JELLY_BEAN, so API 17 and up take this branch and API
        // 16 falls through to the compat check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            if (showTicker)
                notification = new Notification.Builder(context).setTicker(ticker).setContentTitle(notificationTitle).setContentText(notificationBody).setSmallIcon(iconId).setLargeIcon(iconLargeBitmap).setContentIntent(contentIntent).build();
            else
                notification = new Notification.Builder(context).setContentTitle(notificationTitle).setContentText(notificationBody).setSmallIcon(iconId).setLargeIcon(iconLargeBitmap).setContentIntent(contentIntent).build();
        }
        else
        {
            // Check if Android support library is available

            try
            {
                // Reflection probe: if the support class is not in the build, Class.forName throws
                // and the flag stays false.
                Class.forName("android.support.v4.app.NotificationCompat");
                isSupportLibraryAvailable = true;
            }
            catch (Exception ex)
            {
                // Ignore
            }

            if (isSupportLibraryAvailable)
            {
                if (showTicker)
                    notification = new android.support.v4.app.NotificationCompat.Builder(context).setTicker(ticker).setContentTitle(notificationTitle).setContentText(notificationBody).setSmallIcon(iconId).setLargeIcon(iconLargeBitmap).setContentIntent(contentIntent).build();
                else
                    notification = new android.support.v4.app.NotificationCompat.Builder(context).setContentTitle(notificationTitle).setContentText(notificationBody).setSmallIcon(iconId).setLargeIcon(iconLargeBitmap).setContentIntent(contentIntent).build();
            }
            else
            {
                if (showTicker)
                {
                    notification = new Notification(iconId, ticker, System.currentTimeMillis());
                    notification.setLatestEventInfo(context, notificationTitle, notificationBody, contentIntent);
                } else
                {
                    // With the ticker preference off, an empty string is passed as the ticker
                    // text.
                    notification = new Notification(iconId, "", System.currentTimeMillis());
                    notification.setLatestEventInfo(context, notificationTitle, notificationBody, contentIntent);
                }
            }
        }

        // Sound and vibrate are OR-ed into defaults after building, so they apply whichever
        // builder path was taken.
        if (soundAlert)
            notification.defaults |= Notification.DEFAULT_SOUND;

        if (vibrate)
            notification.defaults |= Notification.DEFAULT_VIBRATE;

        return notification;
    }

    /**
     * When conditions are met, it uses the filled small icon and the green large icon; when they
     * are not, the empty small icon and the red large icon.
     */
    private static Notification buildStatusNotification(Context context, CharSequence ticker, CharSequence notificationTitle, CharSequence notificationBody, boolean isConditionsOk)
    {
        int iconId;
        Bitmap iconLargeBitmap;
        if (isConditionsOk)
        {
            iconId = R.drawable.ic_notification_wheel_filled;
            iconLargeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_wheel_green);
        } else
        {
            iconId = R.drawable.ic_notification_wheel_empty;
            iconLargeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_wheel_red);
        }
        return buildNotificationWithIcon(context, ticker, notificationTitle, notificationBody, iconId, iconLargeBitmap);
    }

    public static void showStatusNotification(Context context)
    {
        String showOnConditionsOkKey = "gBtNotificationEnabledKey";
        boolean showOnConditionsOkDefault = OptionMenuPreferences.DEFAULT_NOTIFICATION_ENABLED.booleanValue();
        boolean showOnConditionsOkEnabled = PreferenceStore.getBoolean(context, showOnConditionsOkKey, showOnConditionsOkDefault);
        String showOnConditionsNokKey = "gBtNotificationDIsabledKey";
        boolean showOnConditionsNokDefault = OptionMenuPreferences.DEFAULT_NOTIFICATION_DISABLED.booleanValue();
        boolean showOnConditionsNokEnabled = PreferenceStore.getBoolean(context, showOnConditionsNokKey, showOnConditionsNokDefault);
        String showOnConditionsChangesKey = "gBtNotificationChangesKey";
        boolean showOnConditionsChangesDefault = OptionMenuPreferences.DEFAULT_NOTIFICATION_CHANGES.booleanValue();
        boolean showOnConditionsChanges = PreferenceStore.getBoolean(context, showOnConditionsChangesKey, showOnConditionsChangesDefault);

        // Must equal the id in cancelNotifications so the cancel removes this notification;
        // posting again with the same id replaces the one shown.
        final int NOTIFICATION_ID = 144144;
        AppAdmin admin = AppAdmin.getInstance();
        boolean isConditionsOk = admin.checkConditionsForService(context);
        NotificationManager notifMgr;
        Notification notification;

        // If the current state's own preference is on, a notification is posted. If it is off but
        // the opposite preference is on, the notification is cancelled. If both are off, nothing
        // happens and any earlier notification stays. Example: conditions met with only the
        // not-met preference on clears the notification.
        if (isConditionsOk)
        {
            // Conditions OK
            if (showOnConditionsOkEnabled)
            {
                String tickerText = context.getString(R.string.ticker_text_conditions_ok);
                String conditionsText = admin.getConditionsText(context, false);
                // The body is the conditions text, then "/ ", then the ticker text; String.valueOf
                // turns a null conditions text into "null".
                String notificationBody = String.valueOf(conditionsText) + "/ " + tickerText;
                String notificationTitle = admin.getCategoryLabel(context);
                notification = buildStatusNotification(context, tickerText, notificationTitle, notificationBody, isConditionsOk);
                notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.notify(NOTIFICATION_ID, notification);
            } else if (showOnConditionsNokEnabled)
            {
                // Only failing conditions are notified, so remove the notification
                cancelNotifications(context);
            }
        } else
        {
            // Conditions not OK
            if (showOnConditionsNokEnabled)
            {
                String tickerText = context.getString(R.string.ticker_text_conditions_nok);
                String conditionsText = admin.getConditionsText(context, false);
                String notificationBody = String.valueOf(conditionsText) + "/ " + tickerText;
                String notificationTitle = admin.getCategoryLabel(context);
                notification = buildStatusNotification(context, tickerText, notificationTitle, notificationBody, isConditionsOk);
                notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.notify(NOTIFICATION_ID, notification);
            } else if (showOnConditionsOkEnabled)
            {
                // Only fulfilled conditions are notified, so remove the notification
                cancelNotifications(context);
            }
        }
    }

    public static void cancelNotifications(Context context)
    {
        // Same id as in showStatusNotification.
        final int NOTIFICATION_ID = 144144;
        NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifMgr != null)
        {
            notifMgr.cancel(NOTIFICATION_ID);
            // cancelAll then also removes every other notification this app has posted.
            notifMgr.cancelAll();
        }
    }

    public static void stopForegroundNotification(Context context)
    {
        // Guarded by isServiceRunning so AppService's static notification methods are called only
        // while the service runs; otherwise nothing happens.
        boolean isServiceRunning = AppService.isServiceRunning(context);
        if (isServiceRunning)
            AppService.stopForegroundNotification();
    }

    public static void refreshForegroundNotification(Context context)
    {
        // Same guard as in stopForegroundNotification.
        boolean isServiceRunning = AppService.isServiceRunning(context);
        if (isServiceRunning)
            AppService.refreshForegroundNotification();
    }
}
