package com.meldaro.kids.journal.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off. Pages can still be turned from code with
 * setCurrentItem.
 */
public class BlockableViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public BlockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * From now on touches never turn pages; they go to the page views only.
     */
    public void disableSwipe() {
        swipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
