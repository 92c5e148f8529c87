/*
 * Silent manager used when sound is off; clicks load nothing.
 */
package com.meldaro.kids.journal.sound.managers;

class FreeSoundManager extends AssetSoundManager {

    @Override
    public synchronized void playCorrectClick() {
    }
}
