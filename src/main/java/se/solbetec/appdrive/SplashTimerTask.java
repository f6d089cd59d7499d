/*
 * Fires on the Timer's background thread, so rather than touching the screen it posts a
 * SplashTimerRunnable to the handler, and startMainActivity then runs on the handler's thread.
 */
package se.solbetec.appdrive;

import android.os.Handler;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask
{
    final AppSplashScreen screen;
    private final Handler handler;

    SplashTimerTask(AppSplashScreen screen, Handler handler)
    {
        super();
        this.screen = screen;
        this.handler = handler;
    }

    public final void run()
    {
        Runnable mainActivityStarter = new SplashTimerRunnable(this);
        this.handler.post(mainActivityStarter);
    }
}
