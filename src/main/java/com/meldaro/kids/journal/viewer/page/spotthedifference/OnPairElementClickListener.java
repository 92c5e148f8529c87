/*
 * Click listener shared by both views of one spot-the-difference pair. The first tap on either
 * view shrinks both to the check size around their old centres and shows the check bitmap on both.
 * It also counts the pair once with PairsController and plays the correct-click sound. Every tap
 * first hides the error marker, and later taps do nothing else.
 */
package com.meldaro.kids.journal.viewer.page.spotthedifference;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.sound.managers.AssetSoundManager;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.viewer.page.CustomAbsoluteLayout;
import com.meldaro.kids.journal.viewer.page.PairsController;

public class OnPairElementClickListener implements View.OnClickListener {

    private Context context;
    private ImageView imageView, imageView2;
    private Bitmap checkBitmap;
    private ImageView errorView;
    private PairsController pairsController;
    private EntityUtils.Size checkSize;
    /**
     * Set after the first successful tap so the pair is never counted twice.
     */
    private boolean clicked = false;

    public OnPairElementClickListener(Context context, ImageView imageView, ImageView imageView2, Bitmap checkBitmap,
                                      ImageView errorView, PairsController pairsController, EntityUtils.Size checkSize) {
        this.context = context;
        this.imageView = imageView;
        this.imageView2 = imageView2;
        this.checkBitmap = checkBitmap;
        this.errorView = errorView;
        this.pairsController = pairsController;
        this.checkSize = checkSize;
    }

    @Override
    public void onClick(View v) {
        errorView.setVisibility(View.GONE);
        if (clicked) {
            return;
        }
        setLayoutParams(imageView);
        setLayoutParams(imageView2);
        imageView.setImageBitmap(checkBitmap);
        imageView2.setImageBitmap(checkBitmap);
        pairsController.pairCompleted();
        AssetSoundManager.getInstance(context).playCorrectClick();
        clicked = true;
    }

    private void setLayoutParams(ImageView imageView) {
        // A new params object is built rather than changing the old one, so params saved elsewhere
        // stay as they were; the new box is centred on the old one: x 100, width 80 and check
        // width 40 give 100 + 40 - 20 = 120.
        CustomAbsoluteLayout.LayoutParams params = (CustomAbsoluteLayout.LayoutParams) imageView.getLayoutParams();
        CustomAbsoluteLayout.LayoutParams newParams = new CustomAbsoluteLayout.LayoutParams(checkSize.width,
                checkSize.height,
                Math.round(params.x + params.width / 2.0f - checkSize.width / 2.0f),
                Math.round(params.y + params.height / 2.0f - checkSize.height / 2.0f));
        imageView.setLayoutParams(newParams);
    }
}
