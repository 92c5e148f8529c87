/*
 * Click listener that plays one fixed sound through the shared AudioPlayer each time the view is
 * tapped; a null or empty path makes taps do nothing.
 */
package com.meldaro.kids.journal.viewer.page.click;

import android.content.Context;
import android.view.View;

import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.TextUtils;

public class PlaySoundClickListener implements View.OnClickListener {

    private Context context;
    private String soundPath;

    public PlaySoundClickListener(Context context, String soundPath) {
        this.context = context;
        this.soundPath = soundPath;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(soundPath)) {
            AudioPlayer.getInstance(context).playSound(soundPath);
        }
    }
}
