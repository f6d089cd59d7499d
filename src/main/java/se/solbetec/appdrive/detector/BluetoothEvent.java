package se.solbetec.appdrive.detector;

/**
 * Support class for handling bluetooth event information.
 */
public enum BluetoothEvent {
    EVENT_TURN_ON_BLUETOOTH,
    EVENT_TURN_OFF_BLUETOOTH;

    public static BluetoothEvent parse(String s) {
        // Throws IllegalArgumentException for an unknown name and NullPointerException for null.
        return Enum.valueOf(BluetoothEvent.class, s);
    }
}
