/*
 * Runs a spot-the-difference page where each difference is a pair of element positions; tapping
 * either element of a pair marks both with a check, and finding every pair completes the page.
 * setListener collects pair elements into holder with their layout params, and postInit then wires
 * one shared OnPairElementClickListener per pair, clearing images and restoring params. Touches
 * that the page view itself receives show an error marker at the release point, which the handler
 * hides again 700 ms later. playAgain resets the controller and re-runs postInit, so every pair
 * gets a fresh listener.
 */
package com.meldaro.kids.journal.viewer.page.spotthedifference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.entity.ElementsPair;
import com.meldaro.kids.journal.entity.ElementsPairsList;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.CustomAbsoluteLayout;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.PairsController;

public class SpotTheDiffenceJournalPage extends JournalPageView {

    private ElementsPairsList pairsList;
    private Bitmap correctBitmap;
    private ImageView errorView;
    private PairsController pairsController;
    /**
     * The key of the holder is element position.
     */
    private SparseArray<ViewElementHolder> holder;

    public SpotTheDiffenceJournalPage(Context context, JournalPage page, BlockableViewPager pager, int elementWidth,
                                      int elementHeight) {
        super(context, page, pager, elementWidth, elementHeight);
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for ACTION_DOWN is what lets the page receive the
                        // matching ACTION_UP; other actions are declined.
                        break;
                    case MotionEvent.ACTION_UP:
                        // The marker is twice xPix by twice yPix, centred on the release point:
                        // with xPix 15 and x 200 it is 30 wide with its left edge at 185.
                        float w = xPix * 2;
                        float h = yPix * 2;
                        CustomAbsoluteLayout.LayoutParams params = new CustomAbsoluteLayout.LayoutParams(Math.round(w),
                                Math.round(h), Math.round(event.getX() - w / 2), Math.round(event.getY() - h / 2));
                        errorView.setLayoutParams(params);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.bringToFront();
                        sendHideWrongClickViewMessage(700);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only one sent, and it hides the error marker.
            if (msg.what == 0) {
                errorView.setVisibility(View.GONE);
            }
        }
    };

    private void sendHideWrongClickViewMessage(int mls) {
        // Pending hide messages are dropped first, so each wrong tap restarts the 700 ms timer
        // instead of being cut short by an earlier one.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, mls);
    }

    @Override
    protected void init() {
        holder = new SparseArray<ViewElementHolder>(page.getNumberOfElements());
        correctBitmap = getBitmap((String) page.getProperty("commonProperties_CORRECT_CLICK_IMAGE"));
        // Falls back to the built-in drawable when the page has no usable correct-click image.
        if (correctBitmap == null) {
            correctBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.click_correct_default);
        }
        errorView = new ImageView(context);
        Bitmap bitmap = getBitmap((String) page.getProperty("commonProperties_WRONG_CLICK_IMAGE"));
        if (bitmap != null) {
            errorView.setImageBitmap(bitmap);
        } else {
            errorView.setImageResource(R.drawable.click_wrong_default);
        }
        // The error marker is a single view, added once and kept hidden until a wrong tap moves
        // and shows it.
        errorView.setVisibility(View.GONE);
        addView(errorView);
        pairsList = (ElementsPairsList) page.getProperty("spotTheDifference_PAIRS");
        // The controller's limit is the number of pairs, and each pair's shared listener reports
        // at most once.
        pairsController = new PairsController(pairsList.getPairsCount(), this);
    }

    @Override
    protected void setListener(PageElement e, ImageView iv) {
        // Pair elements get no listener here; postInit looks up a holder for both positions of
        // every pair and attaches one then.
        if (pairsList != null && pairsList.getPairForElement(e) != null) {
            holder.put(e.position, new ViewElementHolder(e, iv));
        } else {
            super.setListener(e, iv);
        }
    }

    @Override
    public void playAgain() {
        super.playAgain();
        // Re-running postInit replaces each pair's listener, so its clicked flag starts false
        // again.
        pairsController.reset();
        postInit();
    }

    @Override
    protected void postInit() {
        if (pairsList != null) {
            OnPairElementClickListener listener;
            for (ElementsPair pair : pairsList.getPairs()) {
                ViewElementHolder holder1 = holder.get(pair.first);
                ViewElementHolder holder2 = holder.get(pair.second);

                //create the listener
                listener = new OnPairElementClickListener(context, holder1.imageView, holder2.imageView,
                        correctBitmap, errorView, pairsController,
                        new EntityUtils.Size(Math.round(xPix * 2), Math.round(yPix * 2)));

                //apply listener
                holder1.imageView.setImageDrawable(null);
                holder1.imageView.setOnClickListener(listener);
                // Restoring the params saved in the holder undoes the shrink to check size from an
                // earlier round.
                holder1.restoreParams();

                holder2.imageView.setImageDrawable(null);
                holder2.imageView.setOnClickListener(listener);
                holder2.restoreParams();
            }
        }
    }

    @Override
    public boolean isCompletable() {
        return true;
    }

    /**
     * Keeps an element's view together with the layout params it had when setListener ran, so
     * postInit can return the view to that box.
     */
    private static class ViewElementHolder {

        private PageElement element;
        private ImageView imageView;
        private CustomAbsoluteLayout.LayoutParams params;

        public ViewElementHolder(PageElement element, ImageView imageView) {
            this.element = element;
            this.imageView = imageView;
            this.params = (CustomAbsoluteLayout.LayoutParams) imageView.getLayoutParams();
        }

        public void restoreParams() {
            imageView.setLayoutParams(params);
        }
    }
}
