/*
 * Keeps DetectorSpeed.gpsFixed up to date from GPS status callbacks. A first-fix event sets it
 * true. Each satellite-status event, once a location has arrived, sets it from how recent that
 * location is, using the lastFixTime that SpeedLocationListener writes on the elapsedRealtime
 * clock. The listener holds no state of its own and writes straight into the detector's
 * package-private fields.
 */
package se.solbetec.appdrive.detector;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * Tracks whether the GPS currently has a fix.
 */
final class SpeedGpsStatusListener implements GpsStatus.Listener {

    final DetectorSpeed detector;

    /**
     * Constructor
     * @param detectorSpeed
     */
    SpeedGpsStatusListener(DetectorSpeed detectorSpeed) {
        detector = detectorSpeed;
    }

    /**
     * Check if a new Gps fix has been recevied.
     */
    @Override
    public final void onGpsStatusChanged(int event) {
        switch (event) {
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            detector.gpsFixed = true;
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            // Uses detector.context, which start() sets before adding this listener.
            LocationManager locationManager = (LocationManager) detector.
            	context.getSystemService(Context.LOCATION_SERVICE);
            GpsStatus status = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> satellites = status.getSatellites();
            for (GpsSatellite sat : satellites) {
                @SuppressWarnings("unused")
                int number = sat.getPrn();
                @SuppressWarnings("unused")
                float snr = sat.getSnr();
                @SuppressWarnings("unused")
                float azimuth = sat.getAzimuth();
                @SuppressWarnings("unused")
                float elevation = sat.getElevation();
                @SuppressWarnings("unused")
                boolean userdInFix = sat.usedInFix();
            }

            // Until the first location arrives, gpsFixed is left unchanged, so a
            // GPS_EVENT_FIRST_FIX set earlier still counts.
            if (detector.lastLocation != null) {
                long uptime = SystemClock.elapsedRealtime();
                long elapsed = uptime - detector.lastFixTime; 

                // For example, lastFixTime 100000 and uptime 102500 give 2500 ms, which counts as
                // fixed. At uptime 104000 the gap is 4000 ms and gpsFixed becomes false.
                detector.gpsFixed = elapsed < 3000;
            }
            break;
        default:
            break;
        }
    }
}
