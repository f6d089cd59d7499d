/*
 * Lists the orientations a list preference can pick; all() hands back values() in declaration
 * order.
 */
package se.solbetec.appdrive.detector;

/**
 * Orientations of the device. The orientation preference stores an ordinal, so None stays first
 * and the order stays as it is.
 */
public enum OrientationState {
    None,
    Standing,
    Face_up,
    Face_down,
    Horizontal;

    public static OrientationState[] all() {
        return values();
    }
}
