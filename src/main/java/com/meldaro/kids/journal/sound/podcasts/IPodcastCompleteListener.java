/*
 * Callback for when podcast playback ends; the player screen implements it.
 */
package com.meldaro.kids.journal.sound.podcasts;

public interface IPodcastCompleteListener {
    void onPodcastComplete();
}
