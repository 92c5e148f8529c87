/*
 * Handles a tap on a page element, trying its behaviours in a fixed order: an external link wins
 * outright, then a tap-started frame animation, and only after those the element's click action. A
 * click action can swap the image, play a sound and move the pager to another page. When it names
 * a visual effect, the page change is passed to that effect instead of running at once.
 */
package com.meldaro.kids.journal.viewer.page.click;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.entity.ElementClickAction;
import com.meldaro.kids.journal.entity.FrameAnimation;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.enums.AnimationStart;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;
import com.meldaro.kids.journal.viewer.page.animation.ClickAnimation;
import com.meldaro.library.common.animation.AbstractAnimation;

public class ElementClickListener implements View.OnClickListener {

    private final Context context;
    private final ViewPager pager;
    private PageElement element;
    /**
     * When false, the action's replacement image is not applied; the sound, effect and page change
     * still run.
     */
    private boolean replaceImage = true;

    public ElementClickListener(Context context, PageElement element, ViewPager pager) {
        this.context = context;
        this.element = element;
        this.pager = pager;
    }

    @Override
    public void onClick(View view) {
        // Assumes the listener is attached only to ImageViews; any other view fails this cast.
        final ImageView imageView = (ImageView)view;

        if(TextUtils.isNotEmpty(element.link)){
            AppUtils.openUrl(context, element.link);
            return;
        }

        FrameAnimation frameAnimation = element.frameAnimation;
        // Returning here skips the click action entirely for elements whose animation starts on
        // tap.
        if(frameAnimation != null && frameAnimation.start == AnimationStart.ON_CLICK){
            AnimationsMananager.startAnimationOnClick(frameAnimation);
            return;
        }

        final ElementClickAction clickAction = element.clickAction;
        if(clickAction != null){

            if (!TextUtils.isEmpty(clickAction.newImage) && replaceImage) {
                imageView.setImageBitmap(FileUtils.getBitmapFromZip(clickAction.newImage, JournalActivity.projectId));
            }

            if (!TextUtils.isEmpty(clickAction.sound)) {
                AudioPlayer.getInstance(context).playSound(clickAction.sound);
            }

            Runnable runnable = null;
            if (clickAction.goToPage != null) {

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // goToPage is 1-based, so goToPage 3 selects pager item 2; out-of-range
                        // values are ignored without error.
                        final int goToPage = clickAction.goToPage - 1;
                        if (goToPage >= 0 && goToPage < pager.getAdapter().getCount()) {
                            pager.setCurrentItem(goToPage, true);
                        }
                    }
                };

            }

            AbstractAnimation animation = ClickAnimation.getAnimationByType(clickAction.animation, context, imageView);
            if(animation != null){
                // The page change is handed to the effect rather than run here.
                animation.play(runnable);
            }
            else if(runnable != null){
                // With no effect, the page change happens immediately.
                runnable.run();
            }
        }
    }

    public void setReplaceImage(boolean replaceImage) {
        this.replaceImage = replaceImage;
    }
}
