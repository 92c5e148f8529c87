/*
 * Runs a match-the-pairs page. Tapping the first element of a pair selects it and zooms it.
 * Tapping a pair's second element while its partner is selected completes that pair. Pair
 * membership comes from the page's selectAndAct_PAIRS property, and elements outside any pair keep
 * the inherited listener. The selection field is state shared by both kinds of listener, and views
 * remembers each first-element ImageView so a match can retire it and playAgain can restore it.
 */
package com.meldaro.kids.journal.viewer.page.selectandact;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.ElementClickAction;
import com.meldaro.kids.journal.entity.ElementsPair;
import com.meldaro.kids.journal.entity.ElementsPairsList;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.PairsController;
import com.meldaro.kids.journal.viewer.page.click.ElementClickListener;
import com.meldaro.library.common.animation.ZoomInAnimation;

public class SelectAndActJournalPageView extends JournalPageView {

    private ElementsPairsList list;
    private PairsController pairsController;
    /**
     * Position of the currently selected first element, or -1 for none; -1 finds no view in views,
     * so the first tap on the page clears no animation.
     */
    private int selection = -1;

    /**
     * The key of the views is element position.
     */
    private SparseArray<ImageView> views;

    public SelectAndActJournalPageView(Context context, JournalPage page, BlockableViewPager pager, int elementWidth,
                                       int elementHeight) {
        super(context, page, pager, elementWidth, elementHeight);
    }

    @Override
    protected void init() {
        // Cast with no null check, so init relies on the pairs property being present on every
        // page of this kind.
        list = (ElementsPairsList) page.getProperty("selectAndAct_PAIRS");
        views = new SparseArray<ImageView>();
        pairsController = new PairsController(list.getPairsCount(), this);
    }

    @Override
    protected void setListener(final PageElement element, final ImageView imageView) {
        final ElementsPair pair = list.getPairForElement(element);
        if (pair == null) {
            super.setListener(element, imageView);
        } else {
            // An element found in a pair but matching neither its first nor its second position
            // gets no listener from this method.
            if (element.position == pair.first) {
                views.append(element.position, imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (element.clickAction != null) {
                            String clickSound = element.clickAction.sound;
                            if (!TextUtils.isEmpty(clickSound)) {
                                AudioPlayer.getInstance(context).playSound(clickSound);
                            }
                        }
                        // Tapping the element that is already selected only replays its sound, so
                        // the zoom animation is not restarted.
                        if (selection == element.position) {
                            return;
                        }
                        ImageView prevView = views.get(selection);
                        if (prevView != null) {
                            prevView.clearAnimation();
                        }
                        selection = element.position;
                        // The zoom repeats ten times and fillAfter keeps its last frame; it is
                        // stopped through clearAnimation when another first element is selected or
                        // the pair is matched.
                        new ZoomInAnimation(context, imageView).setFillAfter(true).setRepeatCount(10).play();
                    }
                });
            } else if (element.position == pair.second) {
                imageView.setOnClickListener(new ElementClickListener(context, element, pager) {
                    @Override
                    public void onClick(View v) {
                        // The replace-image flag is turned off before the inherited click handling
                        // runs; the newImage swap below is applied only on a correct match.
                        setReplaceImage(false);
                        super.onClick(v);

                        // Only this element's own partner counts: with another first element
                        // selected, or none (-1), the tap goes no further than the inherited
                        // handling.
                        if (selection == pair.first) {
                            ImageView view = views.get(selection);
                            if (view != null) {
                                // The matched first element is retired: its animation stops, it
                                // stops answering taps and it is made transparent, while its slot
                                // in views is kept for playAgain.
                                view.setVisibility(View.INVISIBLE);
                                view.clearAnimation();
                                view.setOnClickListener(null);
                                UIUtils.setTransparent(view);
                                view.setVisibility(View.VISIBLE);
                            }
                            ElementClickAction clickAction = element.clickAction;
                            if (clickAction != null) {
                                String newImage = clickAction.newImage;
                                Bitmap bitmap = getBitmap(newImage);
                                imageView.setImageBitmap(bitmap);
                            }
                            // Each match counts toward the pair total given to PairsController,
                            // once: the selection is cleared.
                            selection = -1;
                            // The controller is told once per match, and it compares that running
                            // count with the pair count passed to it in init.
                            pairsController.pairCompleted();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void playAgain() {
        super.playAgain();
        // Resetting the controller and clearing the selection lets every pair be matched again.
        pairsController.reset();
        selection = -1;
        // Matched first elements get their picture and their listener back.
        for (int i = 0; i < views.size(); i++) {
            ImageView view = views.valueAt(i);
            PageElement element = page.getElementAtPosition(views.keyAt(i) - 1);
            view.clearAnimation();
            view.setImageBitmap(getBitmap(element.image));
            // Running setListener again puts back the first-element listener that a match had
            // removed.
            setListener(element, view);
        }
    }

    @Override
    public boolean isCompletable() {
        return true;
    }
}
