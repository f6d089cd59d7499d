/*
 * Checks the app's start path under Robolectric. launcherIntent asks the package manager which
 * activity answers a launcher's MAIN intent for this package, and both tests build that activity
 * from the result. One test waits out the splash timer on the real clock, then drains the main
 * looper so the queued start runs. The other clicks the splash background to get the main screen
 * at once. RunApp reuses launcherIntent, so it must keep returning an intent with its component
 * set.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher's intent opens the splash, whose timer then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Resolves the entry the way a home screen would. The manifest must declare exactly one
     * activity for MAIN plus LAUNCHER in this package, or the size assertion fails. The resolved
     * class name is then set as the component, which buildActivity and the callers' checks read.
     */
    static Intent launcherIntent() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        return main.setClassName(app, found.get(0).activityInfo.name);
    }

    @Test
    public void splashOpensMainScreenAfterItsTimer() throws Exception {
        Intent launch = launcherIntent();
        assertEquals(AppSplashScreen.class.getName(), launch.getComponent().getClassName());
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class, launch).setup().get();
        // Nothing may start before the timer runs out, which shows the splash really waits.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The sleep lets the timer run out in real time, and idling the main looper runs whatever
        // was queued there. Without the idle the next started activity would still be null.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
        // Handing over must also finish the splash itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tapSkipsTheSplash() {
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class, launcherIntent()).setup().get();
        splash.findViewById(se.solbetec.apprite.R.id.id_background).performClick();
        assertEquals(AppMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
