/*
 * Runs the app once as a launcher would and saves the main screen as an image. The splash is built
 * from LaunchTest's launcher intent, its timer is waited out on the real clock and the main looper
 * drained. The intent the splash started is then used to build AppMainActivity. After the window
 * is made visible and the looper idled again, the decor view is drawn into an ARGB bitmap of its
 * laid-out size and written as PNG.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as a launcher does, lets the splash timer
 * fire, opens the main screen it asks for and writes a picture of it to target/main-screen.png.
 * Not part of the test run; started alone with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class,
                LaunchTest.launcherIntent()).setup().get();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());

        // visible attaches the window so the decor view gets laid out. A zero width or height
        // would make createBitmap throw.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and the target folder must already
        // exist or the stream fails to open.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
