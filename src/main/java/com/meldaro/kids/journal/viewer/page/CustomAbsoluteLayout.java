/*
 * Places each child at a fixed pixel offset. LayoutParams carries x and y, and onMeasure sizes the
 * group to the farthest right and bottom edges of its visible children. onLayout then puts each
 * child at padding plus its offset, with its measured size. Children marked GONE take no part in
 * either pass.
 */
package com.meldaro.kids.journal.viewer.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CustomAbsoluteLayout extends ViewGroup {

    public CustomAbsoluteLayout(Context context) {
        super(context);
    }

    public CustomAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = this.getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;
        // Children are measured first because their measured sizes feed the extent computed below.
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // For example, a child at x 40 measured 100 wide reaches 140; with 8 px padding on
                // each side the wanted width is 156, before the minimum and resolveSize against
                // the parent spec are applied.
                int childRight = lp.x + child.getMeasuredWidth();
                int childBottom = lp.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        maxWidth += this.getPaddingLeft() + this.getPaddingRight();
        maxHeight += this.getPaddingTop() + this.getPaddingBottom();
        maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, this.getSuggestedMinimumWidth());
        this.setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // -2 is WRAP_CONTENT for both sides, at offset 0,0.
        return new LayoutParams(-2, -2, 0, 0);
    }


    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();

        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Offsets are relative to the padded content area, matching the padding added in
                // onMeasure.
                int childLeft = paddingLeft + lp.x;
                int childTop = paddingTop + lp.y;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }

    }

    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Params built from XML attributes read width and height only; x and y stay 0.
        return new LayoutParams(this.getContext(), attrs);
    }

    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Anything not of this LayoutParams type is sent through the conversion below.
        return p instanceof LayoutParams;
    }

    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Conversion keeps width and height but drops any offset, so a child added with foreign
        // params lands at 0,0.
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int w, int h, int x, int y) {
            super(w, h);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(android.content.Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
