/*
 * Replaces Robolectric's LocationManager shadow for GPS status listeners so the app can register
 * them on any emulated SDK: adding stores the listener and reports success, and removing drops it.
 */
package se.solbetec.appdrive;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location service as it treats this app: one targeting SDK 19 may still add
 * GpsStatus listeners on SDK 31 and later, where Robolectric's own shadow refuses them for every
 * target. Registered for all tests in robolectric.properties.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

    /**
     * Being a set, it keeps one entry for a listener added twice, and removing an unknown listener
     * does nothing. Nothing here calls the listeners back.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
