/*
 * Opens AppMainActivity under Robolectric with preferences and device state set through
 * TestDevice, then checks what a user sees and what each gesture starts. The @Before stores a
 * default set of conditions. Each test sets whether the service counts as running before open,
 * because the screen reads that when it is built. A test may change it again before a gesture to
 * model what the device reports next. Colours come from the views' ColorDrawable backgrounds, the
 * wheel from the action bar's home image resource, and services and toasts from Robolectric's
 * shadows.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.serviceRunning;
import static se.solbetec.appdrive.TestDevice.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import se.solbetec.appdrive.optionmenu.OptionMenuAbout;
import se.solbetec.appdrive.optionmenu.OptionMenuHelp;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.apprite.R;

/** Jobs 2 to 7: the main screen as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    ActivityController<AppMainActivity> controller;
    AppMainActivity main;

    @Before
    public void conditionsOn() {
        // headset and charging on, speed, closeness and orientation off
        store("gBtDisableDevicesKey", false, "gBtHeadsetKey", true, "gBtChargingKey", true,
                "gBtSpeedKey", "0", "gBtClosenessKey", false, "gBtOrientation3Key", "0");
    }

    /**
     * setup takes a new activity through create and resume on every call, so preferences and
     * running state must be set before it.
     */
    void open() {
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        main = controller.get();
    }

    View view(int id) {
        return main.findViewById(id);
    }

    /**
     * A view with no background counts as transparent. Any other non-colour drawable would fail
     * the cast, so this only suits views painted with plain colours.
     */
    int background(int id) {
        ColorDrawable drawable = (ColorDrawable) view(id).getBackground();
        return drawable == null ? Color.TRANSPARENT : drawable.getColor();
    }

    /**
     * Finds the action bar's home image by android.R.id.home in the decor view.
     * getCreatedFromResId gives the drawable resource it was loaded from, which is compared to the
     * wheel icons.
     */
    int wheelIcon() {
        ImageView home = (ImageView) main.getWindow().getDecorView().findViewById(android.R.id.home);
        return shadowOf(home.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call removes and returns the oldest started service not yet read, or null when none is
     * pending.
     */
    static Intent startedService() {
        return shadowOf(TestDevice.app()).getNextStartedService();
    }

    @Test
    public void serviceOffShowsEnabledConditionsPlain() {
        serviceRunning(false);
        open();
        // With the service off, the enabled conditions (headset, bluetooth and usb with their
        // or-words) show. The disabled speed, closeness and orientation, with their and-words,
        // stay gone and nothing is coloured.
        for (int id : new int[] {R.id.id_headset, R.id.id_bluetooth, R.id.id_usb, R.id.id_or0, R.id.id_or}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        for (int id : new int[] {R.id.id_speed, R.id.id_close, R.id.id_position, R.id.id_and1, R.id.id_and2, R.id.id_and3}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals(Color.TRANSPARENT, background(R.id.id_headset));
        assertEquals(Color.TRANSPARENT, background(R.id.id_usb));
        assertTrue(view(R.id.id_none).isSelected());
        assertFalse(view(R.id.id_star).isSelected());
        assertEquals(R.drawable.ic_action_wheel_white, wheelIcon());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text sizes for the layout checks
    public void runningServiceColoursConditionsByLiveState() {
        serviceRunning(true);
        // Category 2 selects the in-book button. A 30 speed setting with last speed 50 and a
        // pending low speed is the case that paints the speed icon orange2.
        store("gBtCategoryKey", "2", "gBtSpeedKey", "30", "gLastSpeedKey", "50", "gPendingLowSpeedKey", true,
                "gBtClosenessKey", true, "gBtOrientation3Key", "1");
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        open();
        int darkGreen = main.getResources().getColor(R.color.dark_green);
        assertEquals(darkGreen, background(R.id.id_headset));
        // The wired headset is on, so its icon is dark green. Bluetooth and usb are unmet and red.
        assertEquals(Color.RED, background(R.id.id_bluetooth));
        assertEquals(Color.RED, background(R.id.id_usb));   // on battery
        assertEquals(main.getResources().getColor(R.color.orange2), background(R.id.id_speed));
        assertTrue(view(R.id.id_in_book).isSelected());
        assertFalse(view(R.id.id_none).isSelected());
        assertEquals(R.drawable.ic_action_wheel_green, wheelIcon());   // the headset is enough

        // power arrives; the status broadcast redraws the icons
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC));
        app().sendBroadcast(new Intent("se.solbetec.apprite.READ_STATUS"));
        // Broadcasts are delivered through the main looper, so it must be idled before the colours
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(darkGreen, background(R.id.id_usb));

        // headset out: headset unmet and the rest not all met, so the wheel turns red
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        // Last speed 10 against the 30 setting, with nothing pending, leaves speed unmet, which
        // turns its icon red.
        store("gPendingLowSpeedKey", false, "gLastSpeedKey", "10");
        app().sendBroadcast(new Intent("se.solbetec.apprite.READ_STATUS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, background(R.id.id_headset));
        assertEquals(Color.RED, background(R.id.id_speed));
        assertEquals(R.drawable.ic_action_wheel_red, wheelIcon());

        // all conditions on: every icon and word of the row shows whole at 320 dp
        ViewGroup row = (ViewGroup) view(R.id.id_group2);
        for (int i = 0; i < row.getChildCount(); i++) {
            View part = row.getChildAt(i);
            assertEquals(View.VISIBLE, part.getVisibility());
            assertTrue(part.getWidth() > 0);
            // A text child that wraps onto a second line means the row is too narrow. Other
            // children only need a width above zero.
            assertTrue(!(part instanceof TextView) || ((TextView) part).getLineCount() == 1);
        }
    }

    @Test
    public void longPressStartsServiceInCategoryAndTapOnlyHints() {
        serviceRunning(false);
        open();
        // A long press on the i-th button stores category i+1, so star is 1, in-book 2 and all 3.
        // A plain tap only shows the hint toast and starts nothing.
        int[] buttons = {R.id.id_star, R.id.id_in_book, R.id.id_all};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertEquals(main.getString(R.string.longclick_instead), ShadowToast.getTextOfLatestToast());
            assertNull(startedService());

            assertTrue(view(buttons[i]).performLongClick());
            assertEquals(String.valueOf(i + 1), prefs().getString("gBtCategoryKey", null));
            Intent started = startedService();
            // The start goes to AppService with the app's own START_SERVICE action.
            assertEquals("se.solbetec.android.START_SERVICE", started.getAction());
            assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void longPressOnNoneStopsService() {
        serviceRunning(true);
        // Category 1 with a running service selects the star button on open.
        store("gBtCategoryKey", "1");
        open();
        assertTrue(view(R.id.id_star).isSelected());

        serviceRunning(false);   // as the device reports once the stop went through
        assertTrue(view(R.id.id_none).performLongClick());
        assertEquals(AppService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(view(R.id.id_none).isSelected());
        assertFalse(view(R.id.id_star).isSelected());
        assertEquals(Color.TRANSPARENT, background(R.id.id_headset));
        assertEquals(R.drawable.ic_action_wheel_white, wheelIcon());
    }

    @Test
    public void longPressOnConditionsTogglesThem() {
        serviceRunning(false);
        open();
        // Each long press on the panel flips gBtDisableDevicesKey. True hides the condition icons
        // and changes the title text, and false shows them again.
        View panel = view(R.id.id_status_conditions);
        assertTrue(panel.performLongClick());
        assertTrue(prefs().getBoolean("gBtDisableDevicesKey", false));
        assertEquals(View.GONE, view(R.id.id_headset).getVisibility());
        assertEquals(main.getString(R.string.main_activity_dependencies_no),
                ((android.widget.TextView) view(R.id.id_title_devices)).getText().toString());

        assertTrue(panel.performLongClick());
        assertFalse(prefs().getBoolean("gBtDisableDevicesKey", true));
        assertEquals(View.VISIBLE, view(R.id.id_headset).getVisibility());

        // running: the service is restarted with the new setting
        serviceRunning(true);
        assertTrue(panel.performLongClick());
        // While running, the toggle stops the service and starts it again, so one stop and one
        // start must both be pending.
        assertEquals(AppService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("se.solbetec.android.START_SERVICE", startedService().getAction());
    }

    @Test
    public void conditionsPanelWithNoConditionDefinedOnlyTells() {
        // With conditions disabled and headset and charging both off, a long press has nothing to
        // turn back on. It only toasts, leaves the flag true and stops nothing.
        store("gBtDisableDevicesKey", true, "gBtHeadsetKey", false, "gBtChargingKey", false);
        serviceRunning(true);
        open();
        view(R.id.id_status_conditions).performLongClick();
        assertEquals(main.getString(R.string.main_activity_no_defined_dependency), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("gBtDisableDevicesKey", false));
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void backTwiceLeavesAndATapInBetweenResets() {
        open();
        main.onBackPressed();
        assertEquals(main.getString(R.string.backspace_text), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A tap between presses clears the first back press, so two more presses are needed to
        // finish.
        view(R.id.id_status_conditions).performClick();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensScreensAndContactMail() {
        open();
        // Screens and items are in matching order, so item i must open screens[i].
        Class<?>[] screens = {OptionMenuPreferences.class, OptionMenuAbout.class, OptionMenuHelp.class};
        int[] items = {R.id.item1, R.id.item2, R.id.item3};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // item4 is sent through onOptionsItemSelected directly. It must return true and start a
        // chooser that wraps an ACTION_SEND mail.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.item4)));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.contact_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.contact_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must begin with the version label followed by the literal 1.0-1.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.contact_email_version) + "1.0-1"));
    }
}
