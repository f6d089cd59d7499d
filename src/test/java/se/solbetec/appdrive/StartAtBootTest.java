/*
 * Checks that the boot-time receivers start AppService. A boot-completed broadcast must always
 * give the START_SERVICE intent. The external-applications-available broadcast must start the
 * service only when the package is flagged as installed on external storage and no running
 * AppService is listed. Each step sends a broadcast through send, which drains the main looper so
 * receivers have run before the started-services queue is read. installedOnSdCard and
 * serviceRunning set the package flag and the running-services list before each broadcast.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.idle;
import static se.solbetec.appdrive.TestDevice.serviceRunning;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the boot broadcasts start the service. */
@RunWith(RobolectricTestRunner.class)
public class StartAtBootTest {

    /**
     * Sends the broadcast and then runs the main looper until idle, so the receivers have run
     * before the test reads the started-service queue.
     */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /**
     * Sets or clears FLAG_EXTERNAL_STORAGE on the app's own PackageInfo, then puts the package
     * back with installPackage so later package lookups see the changed flag.
     */
    static void installedOnSdCard(boolean external) throws PackageManager.NameNotFoundException {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        if (external) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } else {
            info.applicationInfo.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        }
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * First asserts that no enabled setting was made at run time, so the manifest decides. It then
     * returns the manifest's enabled value, read with MATCH_DISABLED_COMPONENTS so that a disabled
     * receiver is still found instead of throwing NameNotFoundException.
     */
    static boolean enabledOnInstall(Class<?> receiver) throws PackageManager.NameNotFoundException {
        PackageManager packages = app().getPackageManager();
        ComponentName name = new ComponentName(app(), receiver);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(name));
        return packages.getReceiverInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
    }

    @Test
    public void bootCompletedStartsService() throws Exception {
        // Off until the service first runs; ServiceTest checks that start and stop switch them.
        assertFalse(enabledOnInstall(StartUpInternal.class));
        assertFalse(enabledOnInstall(StartUpSdCard.class));

        // getNextStartedService removes the intent it returns, so the null check at the end sees
        // only what the direct onReceive call below starts.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("se.solbetec.android.START_SERVICE", started.getAction());
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());

        // An intent with no action shows that the receiver itself checks the action; null means
        // nothing new was queued.
        new StartUpInternal().onReceive(app(), new Intent());   // no action: nothing
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void sdCardStartsServiceOnlyWhenInstalledThereAndStopped() throws Exception {
        // Three cases in order: an internal install with the service stopped gives nothing, an
        // external install with the service running gives nothing, and an external install with
        // the service stopped starts AppService.
        serviceRunning(false);
        installedOnSdCard(false);
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        assertNull(shadowOf(app()).getNextStartedService());

        installedOnSdCard(true);
        serviceRunning(true);
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        assertNull(shadowOf(app()).getNextStartedService());

        serviceRunning(false);
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        assertEquals(AppService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
