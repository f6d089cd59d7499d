/*
 * Runs the background work. Each start asks AppAdmin to start the detectors and marks start-up,
 * then, if the preference allows, goes to the foreground with a notification built from the
 * category name and conditions text. A static instance lets static helpers refresh or remove that
 * notification only while a service object exists. A stored flag tracks whether onDestroy ran:
 * onCreate starts the detectors itself when the flag is false, and otherwise clears it for the new
 * run. handleToggleIntent maps toggle actions to starting or stopping, storing the category first
 * for the category toggles.
 */
package se.solbetec.appdrive;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.util.AppInfo;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.DeviceHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;

/**
 * The AppService class is the service for the Apprite application.
 * 
 */
public class AppService extends Service {

    private static final String TAG = AppService.class.getSimpleName();
    public final static Boolean TRUE_VALUE = true;
    
    /**
     * Set in onCreate and cleared in onDestroy; both static notification helpers do nothing while
     * it is null.
     */
    private static AppService instance; 

    public static void stopForegroundNotification() {
        if (instance != null) {
            // Passing true also removes the notification.
            instance.stopForeground(true);
        }        
    }

    /**
     * Compares this class's canonical name with the class name of every running service that
     * ActivityManager reports, with no limit on the count. For a top-level class these names
     * match, and the loop continues past a match.
     */
    public static boolean isServiceRunning(Context context) {
        String className = AppService.class.getCanonicalName();  
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        int length = list.size();
        boolean running = false;
        for (int i = 0; i < length; i++) {
            RunningServiceInfo info = list.get(i);
            ComponentName serviceName = info.service;
            if (className.equals(serviceName.getClassName())) {
                running = true;
            }
        }
        return running;
    }
    
    /**
     * Returns true when one of the four toggle actions was handled, whether that started or
     * stopped the service. A null action, ACTION_MAIN or any other action does nothing and returns
     * false. Each toggle checks the running state first, so repeating the same intent undoes it.
     */
    public static boolean handleToggleIntent(Context context, Intent intent) {
        boolean startOver = false;
        if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN)) {
        } else if (intent.getAction().equals("se.solbetec.android.TOGGLE_SERVICE")) {
            boolean running = isServiceRunning(context);
            if (!running) {
                intent = new Intent("se.solbetec.android.START_SERVICE");  
                intent.setClass(context, AppService.class);  
                context.startService(intent);  
                startOver = true;
            } else {
                intent = new Intent(context, AppService.class);  
                context.stopService(intent);
                startOver = true;
            }
        } else if (intent.getAction().equals("se.solbetec.android.TOGGLE_FAVOS")) {
            boolean running = isServiceRunning(context);
            if (!running) {
                String mode = "1";
                // The category is stored before the start and never on the stop path, so stopping
                // keeps the last chosen category.
                PreferenceStore.setString(
                        context, "gBtCategoryKey", mode);
                intent = new Intent("se.solbetec.android.START_SERVICE");  
                intent.setClass(context, AppService.class);  
                context.startService(intent);  
                startOver = true;
            } else {
                intent = new Intent(context, AppService.class);  
                context.stopService(intent);
                startOver = true;
            }
        } else if (intent.getAction().equals("se.solbetec.android.TOGGLE_BOOK")) {
            boolean running = isServiceRunning(context);
            if (!running) {
                String mode = "2";
                PreferenceStore.setString(
                        context, "gBtCategoryKey", mode);
                intent = new Intent("se.solbetec.android.START_SERVICE");  
                intent.setClass(context, AppService.class);  
                context.startService(intent);  
                startOver = true;
            } else {
                intent = new Intent(context, AppService.class);  
                context.stopService(intent);
                startOver = true;
            }
        } else if (intent.getAction().equals("se.solbetec.android.TOGGLE_ALL")) {
            boolean running = isServiceRunning(context);
            if (!running) {
                String mode = "3";
                PreferenceStore.setString(
                        context, "gBtCategoryKey", mode);
                intent = new Intent("se.solbetec.android.START_SERVICE");  
                intent.setClass(context, AppService.class);  
                context.startService(intent);  
                startOver = true;
            } else {
                intent = new Intent(context, AppService.class);  
                context.stopService(intent);
                startOver = true;
            }
        }
        return startOver;
    }

    private static Notification buildNotification(Context context) {
        String conditionsText = AppAdmin.getConditionsText(context, false);
        String categoryName = AppAdmin.getCategoryName(context);
        // Example: category "Favorites" with conditions "Speed" gives the message "Favorites.
        // Speed".
        String message = categoryName + ". " + conditionsText;
        Notification notification = NotificationHelper.buildNotification(context, message, categoryName, conditionsText);
        return notification;
    }

    /**
     * Uses the same notification id as handleCommand, so the running notification is replaced
     * rather than duplicated. Does nothing while no instance exists.
     */
    public static void refreshForegroundNotification() {
        if (instance != null) {
            Notification notification = buildNotification(instance);
            instance.startForeground(144144, notification);
        }        
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Context context = getApplicationContext();
        AppInfo.isInstalledOnSdCard(context);
        // The flag defaults to true. A false value means onDestroy has not run since the flag was
        // last cleared, so the detectors start here at once; otherwise the flag is cleared so that
        // an end without onDestroy shows up next time.
        Boolean stoppedNormally = PreferenceStore.getBoolean(getApplicationContext(), 
                "gServiceIsStoppedNormallyKey", TRUE_VALUE);
        if (!stoppedNormally) {
            handleCommand();
        } else {
            PreferenceStore.setBoolean(context,
                    "gServiceIsStoppedNormallyKey", false);
        }
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "150080::onDestroy()");
        AudioHelper.resetRingSignal(getApplicationContext());
        AppAdmin manager = AppAdmin.getInstance();
        manager.stopDetectors(getApplicationContext());
        // Teardown follows handleCommand in reverse: detectors stopped, foreground and
        // notifications removed, start-up cleared, then the flag records a normal stop.
        this.stopForeground(true);
        NotificationHelper.cancelNotifications(getApplicationContext());
        AppAdmin.applyStartUp(false, getApplicationContext());
        
        PreferenceStore.setBoolean(getApplicationContext(), "gServiceIsStoppedNormallyKey",
                                    true);
        boolean vibrate = PreferenceStore.getBoolean(
                getApplicationContext(), "gBtVibrateKey", 
                OptionMenuPreferences.DEFAULT_VIBRATE);
        if (vibrate) {
            DeviceHelper.vibrate(getApplicationContext());
        }
        // Cleared before super.onDestroy, so later static notification calls find no instance and
        // do nothing.
        instance = null;
        super.onDestroy();
    }

    /**
     * Starts the detectors and shows the foreground notification if it is enabled.
     */
    private void handleCommand() {
        Logger.info(TAG, "150040::handleCommand()");
        AppAdmin manager = AppAdmin.getInstance();
        // Runs on every start request as well as on the abnormal-restart path in onCreate. The
        // notification is always built but is posted only when the running-notification preference
        // is on.
        manager.startDetectors(getApplicationContext());
        
        Notification notification = buildNotification(getApplicationContext());
        AppAdmin.applyStartUp(true, getApplicationContext());

        boolean flag = PreferenceStore.getBoolean(getApplicationContext(), 
                "gBtNotificationRunningKey", 
                OptionMenuPreferences.DEFAULT_NOTIFICATION_RUNNING.booleanValue());
        if (flag) {
            startForeground(144144, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getAction();
        }
        handleCommand();
        // START_STICKY lets the system recreate the service after it is killed, and a recreated
        // service can receive a null intent, hence the null check.
        return START_STICKY;
    }

}
