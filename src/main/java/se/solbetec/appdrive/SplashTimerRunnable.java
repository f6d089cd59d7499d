/*
 * Posted by SplashTimerTask to its Handler; on that handler's thread it calls the splash screen's
 * startMainActivity.
 */
package se.solbetec.appdrive;

final class SplashTimerRunnable implements Runnable
{
    final SplashTimerTask task;

    SplashTimerRunnable(SplashTimerTask task)
    {
        super();
        this.task = task;
    }

    public final void run()
    {
        this.task.screen.startMainActivity();
    }
}
