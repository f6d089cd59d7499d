/*
 * Drives the app's logging through Logger and LogWriter against Robolectric's external storage and
 * reads the written files back. Each test starts with a mounted card, forgets LogWriter's instance
 * and runs App.onCreate, so a log opens in the package folder. Afterwards the file logger is
 * closed and the instance forgotten again, so no test inherits another's open file. restart
 * repeats that sequence mid-test to model a new run. The crash test swaps in a SecurityManager
 * that turns System.exit into an exception, then checks the handler's effects once control
 * returns.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.store;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import se.solbetec.apprite.R;
import se.solbetec.util.LogWriter;
import se.solbetec.util.Logger;

/** Job 19: the log file on external storage, the zipped logs, and the crash handler's last steps. */
@RunWith(RobolectricTestRunner.class)
public class LogAndCrashTest {

    /**
     * The log the current run writes to. Tests reassign it when a restart picks another numbered
     * name.
     */
    File logFile;

    @Before
    public void appStartsWithStorageMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Forgetting LogWriter's instance before onCreate lets the app create its writer anew
        // rather than reuse one from an earlier test in this JVM.
        TestDevice.forget(LogWriter.class, "instance");
        ((App) app()).onCreate();
        logFile = new File(new File(Environment.getExternalStorageDirectory(), app().getPackageName()), "eventlog-0.txt");
    }

    @After
    public void closeLog() throws Exception {
        Logger.fileLogger.close();
        TestDevice.forget(LogWriter.class, "instance");
    }

    /**
     * Reads the whole file named by logFile as UTF-8 on every call, so a test sees all that has
     * been written to that name so far.
     */
    String log() throws Exception {
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void infoWarnAndErrorReachTheFileButNotDebug() throws Exception {
        Logger.info("T", "an info line");
        Logger.warn("T", "a warning");
        Logger.error("T", "an error");
        Logger.debug("T", "a debug line");
        String log = log();
        // The log text is passed as the failure message, so a failed check prints the file.
        assertTrue(log, log.contains("000020::onCreate(Apprite)"));
        assertTrue(log.contains("INFO se.solbetec.apprite "));
        assertTrue(log.contains(":T an info line"));
        assertTrue(log.contains("WARN se.solbetec.apprite") && log.contains(":T a warning"));
        assertTrue(log.contains("ERROR se.solbetec.apprite") && log.contains(":T an error"));
        // Debug is filtered out before the file, while info, warn and error pass.
        assertFalse(log.contains("a debug line"));
    }

    @Test
    public void contactMailCarriesTheZippedLogs() throws Exception {
        Logger.info("T", "for the zip");
        // Choosing item4 on a built main activity produces a chooser whose inner mail carries the
        // zip as EXTRA_STREAM.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item4));
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", mail.getType());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        // The zip is opened by the Uri's path, so the stream must be a file on disk. The loop
        // records every entry name and checks the log's text inside.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
                if (entry.getName().equals("eventlog-0.txt")) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("for the zip"));
                }
            }
        }
        // The list comparison fails if the zip holds anything besides the single log.
        assertEquals(List.of("eventlog-0.txt"), entries);
    }

    /** The app started again: the old log closed and a new one opened. */
    static void restart() throws Exception {
        Logger.fileLogger.close();
        TestDevice.forget(LogWriter.class, "instance");
        ((App) app()).onCreate();
    }

    @Test
    public void restartsKeepEarlierLogsWhateverZipsLieBeside() throws Exception {
        File dir = logFile.getParentFile();
        File zip = new File(dir, "logfiles1.zip");
        // createNewFile returns false for an existing file, so this also confirms the zip was not
        // there before.
        assertTrue(zip.createNewFile());
        restart();                                  // log 0 and the zip: eventlog-2.txt
        Logger.info("T", "second run");
        assertTrue(zip.delete());
        restart();                                  // two entries again, so the same name
        logFile = new File(dir, "eventlog-2.txt");
        // The reopened eventlog-2 still holds the earlier run's line, so opening an existing log
        // appends rather than truncates.
        assertTrue(log().contains("second run"));

        Logger.fileLogger.close();                  // zips alone fill the folder
        // The closed logs are deleted too, so only the ten zips count toward the next name.
        for (File old : dir.listFiles()) {
            assertTrue(old.delete());
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(new File(dir, "logfiles" + i + ".zip").createNewFile());
        }
        restart();
        Logger.info("T", "beside the zips");
        logFile = new File(dir, "eventlog-10.txt");
        assertTrue(log().contains("beside the zips"));
    }

    /** Stands in for the process's end: System.exit is refused, so the test JVM lives on. */
    static final class ExitRefused extends SecurityException {
        /**
         * The status passed to System.exit, kept so the test can check which code the handler
         * exits with.
         */
        final int status;

        ExitRefused(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashRestoresVolumesAndClosesLogBeforeExit() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Ring volume is set to 1 while the saved call ring volume is stored as 6, so reading 6
        // afterwards shows the handler wrote the saved level back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        store("gSaveCallRingVolumeKey", "6");
        // The default handler must already be installed. The test calls it directly instead of
        // letting a thread die.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertNotNull(handler);
        SecurityManager before = System.getSecurityManager();
        // checkExit throws ExitRefused, so the handler's System.exit comes back to the test as an
        // exception. checkPermission is left empty, so every other check made while this manager
        // is in place passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitRefused(status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reached only if the handler returned without calling System.exit.
            throw new AssertionError("no exit");
        } catch (ExitRefused exit) {
            assertEquals(2, exit.status);
        } finally {
            // The previous manager goes back even when an assertion fails, so later tests do not
            // run under the refusing one.
            System.setSecurityManager(before);
        }
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The crash is written to the log before the exit.
        assertTrue(log().contains("000010::uncaughtException()Thread Uncaught exception=java.lang.IllegalStateException: boom"));
        Logger.error("T", "after the close");
        // A line logged after the handler ran never reaches the file, which shows the handler
        // closed the log before exiting.
        assertFalse(log().contains("after the close"));
    }
}
