/*
 * Checks that BluetoothDriver acts on delayed events: delayedEvent sends the event name to the
 * driver in an explicit broadcast and drains the looper, after which the test reads the default
 * adapter's state and the stored pending-turn-off flag.
 */
package se.solbetec.appdrive.detector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.solbetec.appdrive.TestDevice.app;
import static se.solbetec.appdrive.TestDevice.idle;
import static se.solbetec.appdrive.TestDevice.prefs;
import static se.solbetec.appdrive.TestDevice.store;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the delayed events turn the Bluetooth adapter on and off. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDriverTest {

    /**
     * The event goes as its enum name() string in a bundle, and that bundle is itself an extra of
     * the intent addressed to BluetoothDriver.
     */
    static void delayedEvent(BluetoothEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("se.solbetec.apprite.DELAYED_EVENT_KEY_NAME", event.name());
        app().sendBroadcast(new Intent(app(), BluetoothDriver.class)
                .setAction("se.solbetec.apprite.DELAYED_EVENT_ACTION_NAME")
                .putExtra("se.solbetec.apprite.DELAYED_EVENT_BUNDLE_NAME", bundle));
        idle();
    }

    @Test
    public void turnOnEnablesAndDiscoversTurnOffDisablesAndClearsPending() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting with the adapter disabled proves that the turn-on event did the enabling.
        adapter.disable();
        delayedEvent(BluetoothEvent.EVENT_TURN_ON_BLUETOOTH);
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());

        // The flag is stored true first, and the later read uses true as its fallback. A false
        // result therefore proves that turn-off wrote false, rather than the key simply being
        // absent.
        store("gPendingTurnOffBluetoothKey", true);
        delayedEvent(BluetoothEvent.EVENT_TURN_OFF_BLUETOOTH);
        assertFalse(adapter.isEnabled());
        assertFalse(prefs().getBoolean("gPendingTurnOffBluetoothKey", true));
    }
}
