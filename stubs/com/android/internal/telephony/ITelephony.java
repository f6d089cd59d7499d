/*
 * Compile-time stand-in for the platform's hidden ITelephony interface: only the two members that
 * TelephonyHelper calls, which newer platform jars no longer declare. On a device, and under
 * Robolectric, the platform's own class is the one loaded.
 */
package com.android.internal.telephony;

public interface ITelephony {
    void silenceRinger();

    void answerRingingCall();
}
