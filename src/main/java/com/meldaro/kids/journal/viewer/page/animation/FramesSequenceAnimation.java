/*
 * Plays a list of zipped image frames on an ImageView by reposting a Runnable on a Handler every
 * delay milliseconds. start and stop only toggle flags; the running loop reads mShouldRun on each
 * tick and ends itself, so a stop takes effect at the next tick. Each new frame is decoded from
 * the project zip, and the previously shown bitmap is recycled once it has been replaced.
 */
package com.meldaro.kids.journal.viewer.page.animation;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.FrameAnimation;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;

import java.lang.ref.SoftReference;
import java.util.List;

public class FramesSequenceAnimation {

    private final FrameAnimation frameAnimation;
    private final Handler mHandler;
    private final List<String> mFrames;
    /**
     * Held softly so the animation does not keep the view alive; a cleared reference ends the
     * loop.
     */
    private final SoftReference<ImageView> mSoftReferenceImageView;
    private final int mDelayMillis;
    private boolean isOneShot;
    private int mIndex;
    private boolean mShouldRun;
    private boolean mIsRunning;
    private Bitmap mBitmap = null;

    public FramesSequenceAnimation(ImageView imageView, List<String> frames, FrameAnimation frameAnimation) {
        this.frameAnimation = frameAnimation;
        // The Handler is tied to the constructing thread's Looper, which is where every tick runs.
        mHandler = new Handler();
        mFrames = frames;
        // Starts before the first frame, so the first tick shows frame 0 again, matching the
        // preview set in the constructor.
        mIndex = -1;
        mSoftReferenceImageView = new SoftReference<>(imageView);
        mShouldRun = false;
        mIsRunning = false;
        mDelayMillis = frameAnimation.delay;

        imageView.setImageBitmap(getImage(0));
    }

    private Bitmap getImage(int index){
        return FileUtils.getBitmapFromZip(mFrames.get(index), JournalActivity.projectId);
    }

    private Bitmap getNext() {
        mIndex++;
        // With 3 frames the index runs 0, 1, 2 and then wraps to 0. A one-shot animation asks to
        // stop here, yet still returns frame 0, which is shown before the next tick ends the loop.
        if (mIndex >= mFrames.size()) {
            mIndex = 0;

            if(isOneShot){
                stop();
            }
        }

        return getImage(mIndex);
    }

    public synchronized void start() {
        mShouldRun = true;
        if (mIsRunning) return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = mSoftReferenceImageView.get();
                if (!mShouldRun || imageView == null) {
                    mIsRunning = false;
                    return;
                }

                mIsRunning = true;
                // The next tick is scheduled before drawing, so the loop keeps its pace whether or
                // not this tick draws.
                mHandler.postDelayed(this, mDelayMillis);

                // While the view is off screen, the loop keeps ticking without advancing or
                // decoding frames.
                if (imageView.isShown()) {
                    Bitmap imageFrame = getNext();
                    // The old bitmap is recycled only after the new one is ready, and never the
                    // constructor's preview, which is not kept in mBitmap.
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    imageView.setImageBitmap(imageFrame);

                    mBitmap = imageFrame;
                }
            }
        };

        // Marked at once, so a second start() before the first tick posts no second loop.
        mIsRunning = true;
        mHandler.post(runnable);
    }

    public synchronized void stop() {
        mShouldRun = false;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void unload(){
        mShouldRun = false;
        if(mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public void setOneShot(boolean isOneShot) {
        this.isOneShot = isOneShot;
    }

    public FrameAnimation getFrameAnimation() {
        return frameAnimation;
    }
}
