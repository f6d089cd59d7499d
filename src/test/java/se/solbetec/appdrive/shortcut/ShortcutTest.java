/*
 * Tests the launcher shortcut flow under Robolectric. createShortcut drives the Shortcut picker to
 * pick one of three rows and confirm, and returns the result Intent a launcher would receive.
 * launch feeds a shortcut Intent to AppSplashScreen and checks it closes without opening another
 * screen. The tests check the built shortcuts and the picker's highlighting, and that launching
 * toggles AppService and sets the stored category.
 */
package se.solbetec.appdrive.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.serviceRunning;
import static se.solbetec.appdrive.TestDevice.store;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.solbetec.appdrive.AppService;
import se.solbetec.appdrive.AppSplashScreen;
import se.solbetec.apprite.R;

/** Job 16: a launcher asks for a shortcut, and the shortcut toggles the service with no screen. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * row is 0, 1 or 2, an index into the three picker lines; any other value throws
     * ArrayIndexOutOfBoundsException. Confirming must set RESULT_OK and finish the picker, or the
     * assertions fail.
     */
    static Intent createShortcut(int row) {
        Shortcut picker = Robolectric.buildActivity(Shortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        int[] rows = {R.id.id_line1, R.id.id_line2, R.id.id_line3};
        picker.findViewById(rows[row]).performClick();
        picker.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    /**
     * Returns its argument unchanged. A null next started activity shows the toggle ran without
     * any screen being opened.
     */
    static Intent launch(Intent shortcut) {
        AppSplashScreen screen = Robolectric.buildActivity(AppSplashScreen.class, shortcut).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        return shortcut;
    }

    @Test
    public void pickedKindBecomesAToggleShortcut() {
        // actions, names and icons are parallel arrays indexed by picker row, so row 1 must give
        // TOGGLE_BOOK, option_shortcut_3 and the contacts icon.
        String[] actions = {"TOGGLE_FAVOS", "TOGGLE_BOOK", "TOGGLE_ALL"};
        int[] names = {R.string.option_shortcut_2, R.string.option_shortcut_3, R.string.option_shortcut_4};
        int[] icons = {R.drawable.ic_shortcut_category_star, R.drawable.ic_shortcut_category_contacts2,
                R.drawable.ic_shortcut_category_all};
        for (int row = 0; row < 3; row++) {
            Intent result = createShortcut(row);
            Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals("se.solbetec.android." + actions[row], shortcut.getAction());
            assertEquals(AppSplashScreen.class.getName(), shortcut.getComponent().getClassName());
            assertEquals(app().getString(names[row]), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // The icon is compared by resource name, since ShortcutIconResource carries a package
            // and resource name rather than an id.
            assertEquals(app().getResources().getResourceName(icons[row]), icon.resourceName);
        }
    }

    @Test
    public void aRowTappedAgainStaysTheOnlyOneHighlighted() {
        Shortcut picker = Robolectric.buildActivity(Shortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        int[] rows = {R.id.id_line1, R.id.id_line2, R.id.id_line3};
        for (int row : rows) {
            picker.findViewById(row).performClick();
            // Each row is clicked twice, so a second click must keep it highlighted rather than
            // clear it. A non-null background marks the highlighted row, and every other row must
            // have none.
            picker.findViewById(row).performClick();
            for (int other : rows) {
                assertEquals(other == row, picker.findViewById(other).getBackground() != null);
            }
        }
    }

    @Test
    public void shortcutTogglesServiceInItsCategory() {
        Intent book = createShortcut(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        serviceRunning(false);
        launch(book);
        // Row 1 is the book shortcut, and launching it stores category "2" before starting the
        // service.
        assertEquals("2", prefs().getString("gBtCategoryKey", null));
        // getNextStartedService removes the intent from Robolectric's queue, so each start is seen
        // by one call only.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("se.solbetec.android.START_SERVICE", started.getAction());
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());

        serviceRunning(true);
        launch(book);
        // With the service marked running, the same shortcut stops it instead.
        assertEquals(AppService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // the plain toggle leaves the category alone
        store("gBtCategoryKey", "3");
        serviceRunning(false);
        launch(new Intent("se.solbetec.android.TOGGLE_SERVICE").setClass(app(), AppSplashScreen.class));
        assertEquals("3", prefs().getString("gBtCategoryKey", null));
        assertEquals("se.solbetec.android.START_SERVICE", shadowOf(app()).getNextStartedService().getAction());
    }
}
