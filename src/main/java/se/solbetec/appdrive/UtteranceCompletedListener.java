/*
 * Receives utterance-completed callbacks, which TtsController.onInit registers with the engine,
 * for a controller held from construction, and takes no action on them.
 */
package se.solbetec.appdrive;

import android.speech.tts.TextToSpeech;

final class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
    
    final TtsController controller;
    
    UtteranceCompletedListener(final TtsController c) {
        this.controller = c;
    }
    
    // Completed utterances need no handling.
    @Override
    public final void onUtteranceCompleted(final String uttId) {
    }
}
