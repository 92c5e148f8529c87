/*
 * Silent player used when sound is off; playSound does nothing.
 */
package com.meldaro.kids.journal.sound.players;

public class FreeAudioPlayer extends AudioPlayer {

    FreeAudioPlayer() {
        super();
    }

    @Override
    public void playSound(String fileName) {

    }
}
