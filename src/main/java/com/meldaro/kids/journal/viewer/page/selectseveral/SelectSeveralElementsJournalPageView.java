/*
 * Runs a tap-all-correct-answers page: tapping an element drops a correct or wrong marker image at
 * the touch point, and tapping every element listed as correct completes the page. The touch
 * listener stores the last touch coordinates, which the click listener then uses to place the
 * marker, so the two listeners share touchX and touchY. Markers are kept per tapped view in
 * addedViews, so each view is scored once and repeated taps only move its marker. playAgain
 * removes every marker and resets the count.
 */
package com.meldaro.kids.journal.viewer.page.selectseveral;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.entity.ElementsList;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.sound.managers.AssetSoundManager;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.CustomAbsoluteLayout;
import com.meldaro.kids.journal.viewer.page.ICompletable;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.click.ElementClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSeveralElementsJournalPageView extends JournalPageView {

    /**
     * Last touch position, relative to the touched element, written on each touch event before the
     * click fires.
     */
    private float touchX, touchY;
    private List<Integer> elements;
    private List<Integer> elementsToIgnore;
    private ElementsController controller;
    private Map<View, View> addedViews;

    public SelectSeveralElementsJournalPageView(Context context, JournalPage page, BlockableViewPager pager,
                                                int elementWidth, int elementHeight) {
        super(context, page, pager, elementWidth, elementHeight);
    }

    @Override
    protected void init() {
        this.elements = new ArrayList<Integer>();
        this.elementsToIgnore = new ArrayList<Integer>();

        ElementsList elementsList = (ElementsList) page.getProperty("selectSeveralElements_CORRECT_ANSWER");
        // Either list may be absent; with no correct list the limit is 0 and elementDone is never
        // reached, so this controller never completes the page.
        if (elementsList != null) {
            this.elements.addAll(elementsList.getElements());
        }
        elementsList = (ElementsList) page.getProperty("selectSeveralElements_IGNORE_ANSWER");
        if (elementsList != null) {
            this.elementsToIgnore.addAll(elementsList.getElements());
        }
        controller = new ElementsController(this.elements.size(), this);
        addedViews = new HashMap<View, View>();
    }

    @Override
    protected void setListener(final PageElement element, ImageView view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                // Returning false leaves the event unconsumed, so the normal click handling still
                // runs afterwards.
                return false;
            }
        });

        view.setOnClickListener(new ElementClickListener(context, element, pager) {

            @Override
            public void onClick(View v) {
                // Ignored elements get no marker at all but still reach the inherited click
                // handling below.
                if (!elementsToIgnore.contains((Integer) element.position)) {
                    if (!addedViews.containsKey(v)) {
                        boolean correctAnswer = elements.contains((Integer) element.position);

                        int defaultRes;
                        String property;
                        if (correctAnswer) {
                            // Counted only on a view's first tap, because the addedViews check
                            // above skips this block on later taps.
                            controller.elementDone();
                            AssetSoundManager.getInstance(context).playCorrectClick();
                            defaultRes = R.drawable.click_correct_default;
                            property = "commonProperties_CORRECT_CLICK_IMAGE";
                        } else {
                            defaultRes = R.drawable.click_wrong_default;
                            property = "commonProperties_WRONG_CLICK_IMAGE";
                        }

                        ImageView iView = new ImageView(context);
                        // A page-level image property is used when it loads to a bitmap; otherwise
                        // the built-in drawable is shown.
                        Bitmap bitmap = getBitmap((String) page.getProperty(property));
                        if (bitmap != null) {
                            iView.setImageBitmap(bitmap);
                        } else {
                            iView.setImageResource(defaultRes);
                        }
                        addView(iView);
                        iView.bringToFront();
                        addedViews.put(v, iView);
                    }
                    // Runs on every tap of a non-ignored element, so a second tap moves the
                    // existing marker to the new touch point.
                    setParams(addedViews.get(v), v);
                }
                super.onClick(v);
            }

            private void setParams(View vv, View v) {
                // The marker is twice xPix by twice yPix, centred on the touch point in layout
                // coordinates: with xPix 20, params.x 100 and touchX 30, the width is 40 and the
                // left edge is 100 + 30 - 20 = 110.
                float w = xPix * 2;
                float h = yPix * 2;
                CustomAbsoluteLayout.LayoutParams params = (CustomAbsoluteLayout.LayoutParams) v.getLayoutParams();
                CustomAbsoluteLayout.LayoutParams param = new CustomAbsoluteLayout.LayoutParams(Math.round(w),
                        Math.round(h), Math.round(params.x + touchX - w / 2), Math.round(params.y + touchY
                        - h / 2));
                vv.setLayoutParams(param);
            }
        });
    }

    @Override
    public void playAgain() {
        super.playAgain();
        controller.reset();
        // Removing every marker and clearing the map lets each view be scored again in the next
        // round.
        for (View vv : addedViews.values()) {
            removeView(vv);
        }
        addedViews.clear();
    }

    @Override
    public boolean isCompletable() {
        return true;
    }

    /**
     * Counts correct taps and calls completed on its target when the count reaches limit; the
     * equality test fires at that one step only, since later increments pass the limit.
     */
    private static class ElementsController {

        private int limit;
        private int counter = 0;
        private ICompletable target;

        public ElementsController(int limit, ICompletable target) {
            this.limit = limit;
            this.target = target;
        }

        public void reset() {
            counter = 0;
        }

        public void elementDone() {
            if (counter == -1) {
                return;
            }
            counter++;
            if (counter == limit) {
                target.completed();
            }
        }
    }
}
