/*
 * Process-wide fallback for uncaught exceptions: logs the throwable, calls the AudioHelper restore
 * and reset methods, closes the file logger and exits with status 2.
 */
package se.solbetec.appdrive;

import android.content.Context;

import se.solbetec.util.AudioHelper;
import se.solbetec.util.Logger;

final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    final App app;

    CrashHandler(App app)
    {
        super();
        this.app = app;
    }

    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        Logger.error(App.TAG, "000010::uncaughtException()Thread Uncaught exception=", throwable);
        Context context = this.app.getApplicationContext();
        
        // Wrapped in a try so a failure here still lets the logger close and the exit run.
        try
        {
            AudioHelper.restoreRingVolume(context);
            AudioHelper.restoreMusicVolume(context);
            AudioHelper.resetRingSignal(context);
        }
        catch (Exception ex)
        {
            Logger.error(App.TAG, "000010::uncaughtException()resetRingSignal()Failed=", ex);
        }

        if (Logger.fileLogger != null)
            Logger.fileLogger.close();
        // Exiting here ends the process, so no other handler sees the exception.
        System.exit(2);
    }
}
