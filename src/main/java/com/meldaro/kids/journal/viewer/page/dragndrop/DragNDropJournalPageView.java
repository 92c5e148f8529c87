package com.meldaro.kids.journal.viewer.page.dragndrop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.DragPair;
import com.meldaro.kids.journal.entity.ElementsPair;
import com.meldaro.kids.journal.entity.ElementsPairsList;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.Property;
import com.meldaro.kids.journal.entity.enums.PropertyType;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.PairsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag and drop page. The first element of each drag pair follows the finger; dropped with its
 * centre on the pair's second element it stays there, centred on it, the target shows the pair's
 * target image and the pair's sound plays. Dropped anywhere else it goes back. The page completes
 * when every pair is placed.
 */
public class DragNDropJournalPageView extends JournalPageView {

    private ElementsPairsList pairsList;
    private PairsController pairsController;
    /**
     * The key of the views is element position.
     */
    private SparseArray<ImageView> views;
    private List<DragHolder> holders;

    public DragNDropJournalPageView(Context context, JournalPage page, BlockableViewPager pager, int width,
                                    int height) {
        super(context, page, pager, width, height);
    }

    @Override
    protected void init() {
        views = new SparseArray<>();
        holders = new ArrayList<>();
        pairsList = new ElementsPairsList();
        // The page type declares the pairs as its DRAG_PAIR property.
        for (Property property : page.pageType.properties) {
            if (property.type == PropertyType.DRAG_PAIR && page.getProperty(property.propertyName) != null) {
                pairsList = (ElementsPairsList) page.getProperty(property.propertyName);
            }
        }
        pairsController = new PairsController(pairsList.getPairsCount(), this);
    }

    @Override
    protected ImageView createView(PageElement element) {
        ImageView view = super.createView(element);
        views.put(element.position, view);
        return view;
    }

    @Override
    protected void postInit() {
        // Every view has its layout params by now.
        for (ElementsPair pair : pairsList.getPairs()) {
            ImageView dragged = views.get(pair.first);
            ImageView target = views.get(pair.second);
            if (dragged != null && target != null) {
                DragHolder holder = new DragHolder((DragPair) pair, dragged, target);
                holders.add(holder);
                holder.reset();
            }
        }
    }

    @Override
    public void playAgain() {
        super.playAgain();
        pairsController.reset();
        for (DragHolder holder : holders) {
            holder.reset();
        }
    }

    @Override
    public boolean isCompletable() {
        return true;
    }

    /**
     * One drag pair with its two views and the dragged view's starting place.
     */
    private class DragHolder implements View.OnTouchListener {

        private final DragPair pair;
        private final ImageView dragged;
        private final ImageView target;
        private final LayoutParams startParams;
        private float downX, downY;
        private LayoutParams downParams;

        DragHolder(DragPair pair, ImageView dragged, ImageView target) {
            this.pair = pair;
            this.dragged = dragged;
            this.target = target;
            this.startParams = (LayoutParams) dragged.getLayoutParams();
        }

        /**
         * Puts the dragged view back where it started, draggable, and the target's own picture
         * back.
         */
        void reset() {
            dragged.setLayoutParams(startParams);
            dragged.setOnTouchListener(this);
            if (TextUtils.isNotEmpty(pair.targetImage)) {
                target.setImageBitmap(getBitmap(page.getElementAtPosition(pair.second - 1).image));
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates, since the view itself moves under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downParams = (LayoutParams) dragged.getLayoutParams();
                    dragged.bringToFront();
                    // The pager does not swipe while an element is dragged.
                    pager.requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragged.setLayoutParams(new LayoutParams(downParams.width, downParams.height,
                            Math.round(downParams.x + event.getRawX() - downX),
                            Math.round(downParams.y + event.getRawY() - downY)));
                    return true;
                case MotionEvent.ACTION_UP:
                    drop();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragged.setLayoutParams(startParams);
                    return true;
                default:
                    return false;
            }
        }

        private void drop() {
            LayoutParams params = (LayoutParams) dragged.getLayoutParams();
            LayoutParams targetParams = (LayoutParams) target.getLayoutParams();
            int centerX = params.x + params.width / 2;
            int centerY = params.y + params.height / 2;
            boolean onTarget = centerX >= targetParams.x && centerX < targetParams.x + targetParams.width
                    && centerY >= targetParams.y && centerY < targetParams.y + targetParams.height;
            if (!onTarget) {
                dragged.setLayoutParams(startParams);
                return;
            }
            // Placed: centred on the target and no longer draggable.
            dragged.setLayoutParams(new LayoutParams(params.width, params.height,
                    targetParams.x + (targetParams.width - params.width) / 2,
                    targetParams.y + (targetParams.height - params.height) / 2));
            dragged.setOnTouchListener(null);
            if (TextUtils.isNotEmpty(pair.targetImage)) {
                target.setImageBitmap(getBitmap(pair.targetImage));
            }
            if (TextUtils.isNotEmpty(pair.playSound)) {
                AudioPlayer.getInstance(context).playSound(pair.playSound);
            }
            pairsController.pairCompleted();
        }
    }
}
