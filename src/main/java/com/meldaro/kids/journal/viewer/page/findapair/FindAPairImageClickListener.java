/*
 * Handles taps on one card of a find-a-pair grid. A tap on a face-down card starts a flip
 * animation, and after twice the animation duration the card is compared with the previously
 * revealed card held in the static lastClicked. Equal holder ids remove both cards, play the
 * pair's sound and count a pair; different ids flip both back; with no earlier card, this one
 * waits as lastClicked. The static counter and lastClicked are shared by all listeners, so reset
 * must be called before a new round is built.
 */
package com.meldaro.kids.journal.viewer.page.findapair;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.library.common.animation.ZoomOutWithAlphaAnimation;
import com.meldaro.library.common.animation.rotate.RotateAnimation;
import com.meldaro.library.common.animation.rotate.RotateAnimationListener;

class FindAPairImageClickListener implements View.OnClickListener {

    /**
     * Blocks further taps while the face is shown; it is cleared only when the card flips back.
     */
    private boolean isShowing = false;
    private static final int ANIMATION_DURATION = 300;
    private FindAPairJournalPageView findAPairJournalPageView;
    private FindAPairJournalPageView.CardHolder holder;
    private final ImageView image;
    private int gameSize;

    /**
     * First revealed card of the current pair attempt, or null when none is waiting.
     */
    private static volatile FindAPairImageClickListener lastClicked;
    /**
     * Number of pairs matched this round, compared with gameSize.
     */
    private static volatile int counter = 0;

    public static void reset() {
        counter = 0;
        lastClicked = null;
    }

    public FindAPairImageClickListener(FindAPairJournalPageView findAPairJournalPageView, ImageView image,
                                       FindAPairJournalPageView.CardHolder holder, int gameSize) {
        this.findAPairJournalPageView = findAPairJournalPageView;
        this.image = image;
        this.holder = holder;
        this.gameSize = gameSize;
    }

    @Override
    public void onClick(View view) {
        if (isShowing) {
            return;
        }

        // Passes the field's value before it changes, false here, to the animation listener; only
        // forward flips run the match check.
        applyRotation(0, -90, image, isShowing, true);
        isShowing = true;
    }

    private void rotateBack() {
        applyRotation(0, 90, image, isShowing, false);
        isShowing = false;
    }

    private void applyRotation(float start, float end, ImageView iv, boolean isShowing, boolean check) {
        final float centerX = iv.getWidth() / 2.0f;
        final float centerY = iv.getHeight() / 2.0f;

        RotateAnimation rotation = new RotateAnimation(start, end, centerX, centerY);
        rotation.setDuration(ANIMATION_DURATION);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new RotateAnimationListener(isShowing, iv,
                holder.imageBitmap, holder.backBitmap));

        iv.startAnimation(rotation);


        // The delay lets this flip finish before the check, and lastClicked is cleared after
        // either outcome so the next tap starts a new attempt.
        if (check) {
            iv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastClicked != null) {
                        if (lastClicked.holder.id == holder.id) {
                            hideLetters();
                        } else {
                            rotateBackLetters();
                        }
                        lastClicked = null;
                    } else {
                        lastClicked = FindAPairImageClickListener.this;
                    }
                }
            }, ANIMATION_DURATION * 2);
        }
    }

    /**
     * Both cards become tappable again because rotateBack clears isShowing on each.
     */
    private void rotateBackLetters() {
        rotateBack();
        lastClicked.rotateBack();
    }

    private void hideLetters() {
        counter++;

        // Removing the listeners keeps matched cards from being flipped again while they fade out.
        image.setOnClickListener(null);
        lastClicked.image.setOnClickListener(null);

        animate(image);
        animate(lastClicked.image);
        AudioPlayer.getInstance(findAPairJournalPageView.getContext()).playSound(holder.sound);

        checkRoundEnd();
    }

    private void checkRoundEnd() {
        // Reaching gameSize, the number of pairs, means every pair has been found; completion is
        // reported after one second.
        if (counter == gameSize) {
            image.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findAPairJournalPageView.completed();
                }
            }, 1000);
        }
    }

    private void animate(ImageView imageView) {
        new ZoomOutWithAlphaAnimation(findAPairJournalPageView.getContext(), imageView).setFillAfter(true).play();
    }
}
