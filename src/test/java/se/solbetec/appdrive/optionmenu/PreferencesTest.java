/*
 * Drives OptionMenuPreferences in Robolectric. It checks how entries are built from stored
 * settings, and how taps and list choices write settings. While AppService is listed as running,
 * those changes must also register or drop the AppAdmin detectors at once. It also checks that the
 * About, Help and License screens show their texts. Each test seeds the default preferences and
 * then calls open, so the screen reads the seeded values on a device that always has proximity,
 * accelerometer and GPS; taps and choices go through UserTaps, and summary reads what an entry
 * shows.
 */
package se.solbetec.appdrive.optionmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.idle;
import static se.solbetec.appdrive.TestDevice.listens;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.receives;
import static se.solbetec.appdrive.TestDevice.serviceRunning;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import se.solbetec.appdrive.TestDevice;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.apprite.R;

/** Jobs 8 and 11: the Preferences screen as the main menu opens it, and the About, Help and License screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Both are set again for each test: app in device(), screen only once open() has run.
     */
    Context app;
    OptionMenuPreferences screen;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.sensorsAndGps();
    }

    /**
     * setup takes the activity through create, start and resume, so its entries exist on return;
     * idle then runs anything the screen posted.
     */
    void open() {
        screen = Robolectric.buildActivity(OptionMenuPreferences.class,
                new Intent(app, OptionMenuPreferences.class)).setup().get();
        idle();
    }

    /**
     * Returns null for an entry the screen removed; several tests use that to check that an entry
     * is hidden.
     */
    Preference find(String key) {
        return screen.findPreference(key);
    }

    void tap(String key) {
        UserTaps.tap(screen, key);
    }

    void choose(String key, int row) {
        UserTaps.choose(screen, key, row);
    }

    /** The summary the entry shows; a checkbox shows its on or off text. */
    String summary(String key) {
        Preference p = find(key);
        // A checkbox shows summaryOn or summaryOff rather than getSummary. String.valueOf turns a
        // missing summary into "null", and a removed key throws NullPointerException.
        if (p instanceof CheckBoxPreference) {
            CheckBoxPreference box = (CheckBoxPreference) p;
            return String.valueOf(box.isChecked() ? box.getSummaryOn() : box.getSummaryOff());
        }
        return String.valueOf(p.getSummary());
    }

    /**
     * Clearing every preference makes each entry use its default, for example speed 30 km/h with a
     * 10 minutes delay. With no ring signal chosen, the ring-signal entry shows its off text and
     * the alert-volume entry is absent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text sizes for the layout checks
    public void freshInstallBuildsEveryEntryFromDefaults() {
        prefs().edit().clear().commit();
        open();
        assertEquals(screen.getString(R.string.summary_33_on), summary("gBtHeadsetKey"));
        assertEquals(R.layout.custom_checkbox, find("gBtHeadsetKey").getWidgetLayoutResource());
        assertEquals(screen.getString(R.string.summary_82_on) + " 30 km/h", summary("gBtSpeedKey"));
        assertEquals(screen.getString(R.string.summary_83_on) + " 10 minutes", summary("gBtSpeedDelayKey"));
        assertEquals(R.layout.list_button_on, find("gBtSpeedKey").getWidgetLayoutResource());
        assertEquals(screen.getString(R.string.summary_100_on) + " standing", summary("gBtOrientation3Key"));
        assertEquals("10 seconds", summary("gCallAlertTimeKey"));
        assertEquals(screen.getString(R.string.summary_121_off), summary("gCallRingsignalIndexKey"));
        assertNull(find("gCallAlertVolumeKey"));
        assertNull(find("gBtTtsLanguageIdKey"));
        assertNotNull(find("gBtNotificationTickerTextKey"));

        // the list fills the screen under the action bar, with its rows on screen
        ListView list = screen.getListView();
        // Equal heights mean the list fills its parent rather than wrapping its rows, and a child
        // count above zero means rows were actually laid out.
        assertEquals(((View) list.getParent()).getHeight(), list.getHeight());
        assertTrue(list.getChildCount() > 0);
    }

    /**
     * A stored "0" for speed, orientation and alert time means off: these show "Off" or "None"
     * with the off button layout, and speed off removes the speed-delay entry. With index "2" the
     * summary is the stored name "Bells", not a lookup by index, and because a ring signal is set
     * the volume entry appears as "60 percent".
     */
    @Test
    public void storedValuesGiveTheirSummariesAndWidgets() {
        prefs().edit().putString("gBtSpeedKey", "0").putString("gBtOrientation3Key", "0")
                .putString("gCallAlertTimeKey", "0").putString("gCallRingsignalIndexKey", "2")
                .putString("gCallRingsignalNameKey", "Bells").putString("gCallAlertVolumeKey", "60")
                .putBoolean("gBtHeadsetKey", false).commit();
        open();
        assertEquals(screen.getString(R.string.summary_33_off), summary("gBtHeadsetKey"));
        assertEquals("Off", summary("gBtSpeedKey"));
        assertEquals(R.layout.list_button_off, find("gBtSpeedKey").getWidgetLayoutResource());
        assertNull(find("gBtSpeedDelayKey"));
        assertEquals("None", summary("gBtOrientation3Key"));
        assertEquals(R.layout.list_button_off, find("gCallAlertTimeKey").getWidgetLayoutResource());
        assertEquals("Bells", summary("gCallRingsignalIndexKey"));
        assertEquals("60 percent", summary("gCallAlertVolumeKey"));
    }

    /**
     * Every condition starts off, and the service is listed as running before open, so each change
     * must start or stop its detector at once. Each check takes the detector instance from the
     * AppAdmin singleton and asks the shadowed system services whether it is registered.
     */
    @Test
    public void changesAreStoredAndStartOrStopDetectorsWhileServiceRuns() {
        prefs().edit().putBoolean("gBtHeadsetKey", false).putBoolean("gBtChargingKey", false)
                .putBoolean("gBtClosenessKey", false).putString("gBtOrientation3Key", "0")
                .putString("gBtSpeedKey", "0").putBoolean("gBtDisableDevicesKey", false).commit();
        serviceRunning(true);
        open();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppAdmin admin = AppAdmin.getInstance();

        tap("gBtHeadsetKey");
        assertTrue(prefs().getBoolean("gBtHeadsetKey", false));
        assertEquals(screen.getString(R.string.summary_33_on), summary("gBtHeadsetKey"));
        assertTrue(receives(Intent.ACTION_HEADSET_PLUG, admin.getHeadsetDetector()));
        tap("gBtChargingKey");
        assertTrue(receives(Intent.ACTION_POWER_CONNECTED, admin.getPowerConnectedDetector()));
        tap("gBtClosenessKey");
        assertTrue(listens(admin.getClosenessDetector()));
        choose("gBtOrientation3Key", 3);
        assertEquals("3", prefs().getString("gBtOrientation3Key", null));
        assertEquals(screen.getString(R.string.summary_100_on) + " face down", summary("gBtOrientation3Key"));
        assertTrue(listens(admin.getOrientationDetector()));
        // Row 4 stores "50", so the stored value comes from the list's values, not its position.
        // Any speed above off brings back the speed-delay entry and a GPS location listener.
        choose("gBtSpeedKey", 4);
        assertEquals("50", prefs().getString("gBtSpeedKey", null));
        assertNotNull(find("gBtSpeedDelayKey"));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Turning the same conditions off must unregister them. Choosing row 0 stores the off
        // value, which removes the orientation listener and the speed-delay entry and leaves no
        // location listener.
        tap("gBtHeadsetKey");
        assertFalse(receives(Intent.ACTION_HEADSET_PLUG, admin.getHeadsetDetector()));
        tap("gBtClosenessKey");
        assertFalse(listens(admin.getClosenessDetector()));
        choose("gBtOrientation3Key", 0);
        assertFalse(listens(admin.getOrientationDetector()));
        choose("gBtSpeedKey", 0);
        assertNull(find("gBtSpeedDelayKey"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Headset is the only condition on, so tapping it off would leave none. The screen then sets
     * gBtDisableDevicesKey to true and shows the conditions-turned-off toast.
     */
    @Test
    public void lastConditionOffTurnsConditionsOffWithAToast() {
        prefs().edit().putBoolean("gBtHeadsetKey", true).putBoolean("gBtChargingKey", false)
                .putBoolean("gBtClosenessKey", false).putString("gBtOrientation3Key", "0")
                .putString("gBtSpeedKey", "0").putBoolean("gBtDisableDevicesKey", false).commit();
        open();
        tap("gBtHeadsetKey");
        assertTrue(prefs().getBoolean("gBtDisableDevicesKey", false));
        assertEquals(screen.getString(R.string.main_activity_conditions_turned_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * These screens do not depend on the seeded preferences. About is checked field by field,
     * while the Help and License texts may sit in any view, so allText gathers them all.
     */
    @Test
    public void aboutHelpAndLicenseShowTheirTexts() {
        OptionMenuAbout about = Robolectric.buildActivity(OptionMenuAbout.class).setup().get();
        String release = ((TextView) about.findViewById(R.id.id_about_release)).getText().toString();
        assertTrue(release, release.startsWith(about.getString(R.string.about_release_title)));
        assertTrue(release, release.contains("1.0"));
        assertTrue(text(about, R.id.id_about_changes).contains(about.getString(R.string.about_changes_1)));
        assertTrue(text(about, R.id.id_about_address).contains("Example Street 1"));
        assertTrue(text(about, R.id.id_about_phone).contains(about.getString(R.string.company_phone)));
        assertTrue(text(about, R.id.id_about_email).contains(about.getString(R.string.company_email)));

        OptionMenuHelp help = Robolectric.buildActivity(OptionMenuHelp.class).setup().get();
        assertNotNull(shadowOf(help).getContentView());
        assertTrue(allText(help).contains(help.getString(R.string.help_text)));
        OptionMenuLicense license = Robolectric.buildActivity(OptionMenuLicense.class).setup().get();
        assertTrue(allText(license).contains(license.getString(R.string.license_text)));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the window's view tree depth first and adds each TextView's text followed by a
     * newline. A contains check then finds a text in whichever view holds it, but not a text split
     * across two views.
     */
    static String allText(android.app.Activity a) {
        StringBuilder all = new StringBuilder();
        collect(a.getWindow().getDecorView(), all);
        return all.toString();
    }

    static void collect(android.view.View v, StringBuilder all) {
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), all);
            }
        }
    }
}
