/*
 * Acts on a PreferenceActivity under Robolectric as a user would. tap finds the entry by key among
 * the rows of the screen's root adapter, clicks that row of the list view and returns the dialog
 * Robolectric last saw shown; choose calls tap, then clicks a row of that dialog's list. Each step
 * idles so queued main-thread work has run.
 */
package se.solbetec.appdrive.optionmenu;

import static org.junit.Assert.fail;
import static se.solbetec.appdrive.TestDevice.idle;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on a preferences screen: tap an entry, pick a row of its list dialog. */
final class UserTaps {

    /** Taps the entry in the list and returns the dialog it opened, if any. */
    static AlertDialog tap(PreferenceActivity screen, String key) {
        idle();
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                idle();
                // If the click opened no dialog, this gives whatever dialog was shown last before,
                // or null.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // fail throws, so the null return below is never reached.
        fail("no entry " + key);
        return null;
    }

    /** Taps an entry, then the row of its list dialog. */
    static void choose(PreferenceActivity screen, String key, int row) {
        tap(screen, key).getListView().performItemClick(null, row, row);
        idle();
    }
}
