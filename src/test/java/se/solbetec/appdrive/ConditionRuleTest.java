/*
 * Walks AppAdmin.meetsConditions through one run of stored settings, changing a few keys between
 * checks, so each assertion depends on the state left by the ones before it. The headset is driven
 * through AudioManager's wired flag and every other condition through stored preferences. The
 * second argument is the service-running flag, and false never yields a met result.
 */
package se.solbetec.appdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.store;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.solbetec.apprite.R;

/** AppAdmin's rule: a connected headset, or every other enabled condition met. */
@RunWith(RobolectricTestRunner.class)
public class ConditionRuleTest {

    static boolean met() {
        // Passes true for the running flag, the only case in which the conditions can be met.
        return AppAdmin.meetsConditions(app(), true);
    }

    static void headset(boolean plugged) {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
    }

    @Test
    public void headsetOrAllEnabledConditions() {
        // charging off, speed over the limit, closeness not free, orientation off
        store("gBtDisableDevicesKey", false, "gBtHeadsetKey", true, "gBtChargingKey", false,
                "gBtSpeedKey", "30", "gLastSpeedKey", "50", "gBtClosenessKey", true,
                "gClosenessFreeStateKey", false, "gBtOrientation3Key", "0");
        headset(false);
        // Without the headset, the unmet closeness condition alone makes the whole rule false.
        assertFalse(met());                                   // headset missing, closeness unmet
        headset(true);
        assertTrue(met());                                    // the headset alone is enough
        headset(false);
        store("gClosenessFreeStateKey", true);
        assertTrue(met());                                    // every enabled condition met
        store("gBtHeadsetKey", false, "gLastSpeedKey", "10");
        // A last speed of 10 is under the 30 limit, so the speed condition now fails.
        assertFalse(met());                                   // no headset option, speed unmet
        store("gBtSpeedKey", "0", "gBtClosenessKey", false);
        assertTrue(met());                                    // nothing enabled at all
        assertFalse(AppAdmin.meetsConditions(app(), false));  // never while stopped
        // Disabling devices takes precedence even with the headset option back on and no headset
        // plugged.
        store("gBtDisableDevicesKey", true, "gBtHeadsetKey", true);
        assertTrue(met());                                    // conditions switched off
        // With conditions switched off, the text is the no-conditions string rather than the ok or
        // not-ok one.
        assertEquals(app().getString(R.string.widget_conditions_no), AppAdmin.getConditionsText(app(), true));
    }
}
