/*
 * Tests the ring-signal dialog against a fake media store. Ringtones, registered under
 * MediaStore's authority, answers queries with three internal ringtones, and every MediaPlayer the
 * app creates is captured through a create listener. The dialog is opened by tapping the entry:
 * picking a row must start playing that ringtone's content URI, and OK must store its index and
 * title. The entry's summary and the alert-volume entry must then follow the choice. After each
 * test the ringtone manager that AudioHelper keeps is dropped, so the next test queries the store
 * again.
 */
package se.solbetec.appdrive.optionmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.solbetec.appdrive.TestDevice;
import se.solbetec.apprite.R;

/** Job 10: the ring-signal entry's dialog over the device's ringtones. */
@RunWith(RobolectricTestRunner.class)
public class RingSignalTest {

    /**
     * Titles in id order: id n is RINGTONES[n - 1], so Bells is 1, Chimes 2 and Drums 3.
     */
    static final String[] RINGTONES = {"Bells", "Chimes", "Drums"};

    /** The device's media store, holding three internal ringtones. */
    public static class Ringtones extends TestDevice.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; a URI without an internal segment gets
            // an empty cursor, so external storage holds no ringtones.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPathSegments().contains("internal")) {
                return cursor;
            }
            // A last segment of media lists all three rows; a numeric one returns only that id.
            // Only _ID gets the number, and every other requested column gets the title:
            // .../internal/audio/media/2 gives one row with _ID 2 and "Chimes".
            String last = uri.getLastPathSegment();
            for (int id = 1; id <= RINGTONES.length; id++) {
                if (last.equals("media") || last.equals(String.valueOf(id))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        row[c] = projection[c].equals(MediaStore.Audio.Media._ID) ? (Object) id : RINGTONES[id - 1];
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    Context app;
    OptionMenuPreferences screen;
    /**
     * Filled by the create listener as the app makes players; as an instance field it starts empty
     * for each test.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void deviceWithRingtones() {
        app = RuntimeEnvironment.getApplication();
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Ringtones.class).create(media);
        // Every data source reports a 1000 ms duration and no prepare delay, so any URI the app
        // plays has media info for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Set before the screen is built, so players created during setup are captured too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        screen = Robolectric.buildActivity(OptionMenuPreferences.class).setup().get();
        idle();
    }

    @After
    public void forgetRingtones() throws ReflectiveOperationException {
        TestDevice.forgetRingtones();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the ring-signal entry and returns the dialog UserTaps finds; each call opens a new
     * dialog.
     */
    AlertDialog openDialog() {
        return UserTaps.tap(screen, "gCallRingsignalIndexKey");
    }

    /**
     * Turns a title into its content URI by the provider's id rule, for example "Chimes" to id 2,
     * then looks for a captured player in STARTED state on that source. An unknown title gives id
     * 0.
     */
    boolean playing(String title) {
        Uri ringtone = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                java.util.Arrays.asList(RINGTONES).indexOf(title) + 1);
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED
                    && player.getDataSource().equals(DataSource.toDataSource(app, ringtone))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tappedRingtoneIsPreviewedAndOkStoresIt() {
        AlertDialog dialog = openDialog();
        // Four rows: the off entry at position 0 and then the three ringtones, so position n is
        // ringtone id n.
        assertEquals(4, dialog.getListView().getCount());
        assertEquals(screen.getString(R.string.summary_121_off), dialog.getListView().getItemAtPosition(0).toString());
        assertEquals("Chimes", dialog.getListView().getItemAtPosition(2).toString());

        // The click alone must start the preview. OK then stores position 2 and its title, shows
        // the title as the summary and brings in the volume entry.
        dialog.getListView().performItemClick(null, 2, 2);
        assertTrue(playing("Chimes"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("gCallRingsignalIndexKey", null));
        assertEquals("Chimes", PreferenceManager.getDefaultSharedPreferences(app).getString("gCallRingsignalNameKey", null));
        assertEquals("Chimes", screen.findPreference("gCallRingsignalIndexKey").getSummary().toString());
        assertNotNull(screen.findPreference("gCallAlertVolumeKey"));

        // Choosing position 0, the off entry, stores "0" and removes the volume entry again.
        dialog = openDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("gCallRingsignalIndexKey", null));
        assertNull(screen.findPreference("gCallAlertVolumeKey"));
    }
}
