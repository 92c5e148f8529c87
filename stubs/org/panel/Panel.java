/*
 * Small replacement for the outside org.panel sliding panel widget, which no registry serves. It
 * offers only what the app calls: inflation from XML, a handle that opens and closes the panel,
 * isOpen, setOpen and an OnPanelListener.
 */
package org.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A LinearLayout with exactly two children: the handle, marked android:tag="handle", and the
 * content, the other child. The content shows only while the panel is open and slides out from
 * behind the handle. The panel starts closed; a tap on the handle opens or closes it.
 */
public class Panel extends LinearLayout {

    public static final String HANDLE_TAG = "handle";

    public interface OnPanelListener {
        void onPanelOpened(Panel panel);

        void onPanelClosed(Panel panel);
    }

    private View handle;
    private View content;
    private boolean open = false;
    private OnPanelListener panelListener;

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewWithTag(HANDLE_TAG);
        if (handle == null || handle.getParent() != this || getChildCount() != 2) {
            throw new IllegalStateException("Panel needs two children, one of them with android:tag=\"handle\"");
        }
        content = getChildAt(indexOfChild(handle) == 0 ? 1 : 0);
        content.setVisibility(GONE);

        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!open, true);
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Shows or hides the content; with animate it slides. The listener hears of each change.
     */
    public void setOpen(boolean open, boolean animate) {
        if (this.open == open) {
            return;
        }
        this.open = open;

        if (animate) {
            content.setVisibility(VISIBLE);
            content.startAnimation(createSlide(open));
        } else {
            content.clearAnimation();
            content.setVisibility(open ? VISIBLE : GONE);
        }

        if (panelListener != null) {
            if (open) {
                panelListener.onPanelOpened(this);
            } else {
                panelListener.onPanelClosed(this);
            }
        }
    }

    public void setOnPanelListener(OnPanelListener onPanelListener) {
        this.panelListener = onPanelListener;
    }

    /**
     * Moves the content by its own size towards the side away from the handle: out of sight when
     * closing, into place when opening.
     */
    private Animation createSlide(boolean opening) {
        // Content before the handle lies above (or left of) it and hides upwards (or leftwards).
        float hidden = indexOfChild(content) < indexOfChild(handle) ? -1f : 1f;
        float from = opening ? hidden : 0f;
        float to = opening ? 0f : hidden;
        boolean vertical = getOrientation() == VERTICAL;

        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, vertical ? 0f : from, Animation.RELATIVE_TO_SELF, vertical ? 0f : to,
                Animation.RELATIVE_TO_SELF, vertical ? from : 0f, Animation.RELATIVE_TO_SELF, vertical ? to : 0f);
        animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The state may have changed again while sliding; the latest one decides.
                content.setVisibility(open ? VISIBLE : GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }
}
