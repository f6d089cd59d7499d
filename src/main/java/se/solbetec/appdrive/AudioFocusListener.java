/*
 * Receives audio focus change callbacks on behalf of a TtsController, which it holds from
 * construction, and takes no action on them.
 */
package se.solbetec.appdrive;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    
    final TtsController controller;
    
    AudioFocusListener(TtsController c) {
        this.controller = c;
    }

    // Audio focus changes are ignored.
    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
    
}
