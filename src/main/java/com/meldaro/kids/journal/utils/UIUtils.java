package com.meldaro.kids.journal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.description.DescriptionFragment;
import com.meldaro.kids.journal.download.DownloadFile;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.viewer.JournalActivity;

import java.lang.reflect.Field;

public final class UIUtils {

    /**
     * Length in ms of a page turn once setFixedSpeedScroller has been applied.
     */
    private static final int PAGE_TURN_DURATION = 1000;

    private UIUtils() {
    }

    /**
     * Size of the display area available to the app, in px, without the system bars.
     */
    public static Point getSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Size of the whole screen in px, system bars included: the viewer hides them.
     */
    public static Point getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Shows the journal's description over the catalog, tagged TAG_DESCRIPTION and put on
     * the back stack, so Back closes it. icon is the tapped grid icon, or null when there is none
     * (a banner); its picture is handed over so the description shows it at once.
     */
    public static void showDescriptionFragment(FragmentManager fragmentManager, ImageView icon, JournalInfo info) {
        Bitmap iconBitmap = null;
        if (icon != null && icon.getDrawable() instanceof BitmapDrawable) {
            iconBitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        }
        fragmentManager.beginTransaction()
                .add(android.R.id.content, DescriptionFragment.newInstance(iconBitmap, info), StructuredCatalogActivity.TAG_DESCRIPTION)
                .addToBackStack(StructuredCatalogActivity.TAG_DESCRIPTION)
                .commit();
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Text for a download's progress as DownloadFile reports it: "starting_download" and
     * "unpacking" read as downloading, "completed" as installed; a percentage such as "25%" is
     * shown as it is.
     */
    public static String getProgress(Context context, String progress) {
        if (DownloadFile.STARTIND_DOWNLOAD.equals(progress) || DownloadFile.UNPACKING.equals(progress)) {
            return context.getString(R.string.catalog_state_downloading);
        }
        if ("completed".equals(progress)) {
            return context.getString(R.string.catalog_state_installed);
        }
        return progress;
    }

    /**
     * The colour a theme attribute such as R.attr.colorPrimary resolves to in the context's theme.
     */
    public static int getColorFromAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Opens the journal in the viewer. showAd asks for the video ad of an online journal, showText
     * for the page text panel.
     */
    public static void startViewerActivity(Context context, String journalId, boolean showAd, boolean showText) {
        Intent intent = new Intent(context, JournalActivity.class);
        intent.putExtra("journal_id", journalId);
        intent.putExtra("show_ad", showAd);
        intent.putExtra("show_text", showText);
        context.startActivity(intent);
    }

    /**
     * Hides the navigation buttons; sticky immersive mode keeps them hidden after a touch, a swipe
     * from the edge shows them for a while.
     */
    public static void hideBottomButtons(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Replaces the pager's private scroller with one that always takes PAGE_TURN_DURATION, so
     * autoplay turns pages at an even, slow pace. If the field cannot be reached the pager keeps
     * its own scroller.
     */
    public static void setFixedSpeedScroller(ViewPager pager) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(pager, new FixedSpeedScroller(pager.getContext()));
        } catch (Exception e) {
            L.e("Error setting fixed speed scroller", e);
        }
    }

    /**
     * alpha runs from 0 (invisible) to 255 (opaque) and applies to the image only, not the
     * background.
     */
    public static void setImageViewAlpha(int alpha, ImageView imageView) {
        imageView.setImageAlpha(alpha);
    }

    /**
     * Leaves the view in place but shows nothing: image and background become transparent.
     */
    public static void setTransparent(ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        imageView.setBackgroundColor(Color.TRANSPARENT);
    }

    private static class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, PAGE_TURN_DURATION);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, PAGE_TURN_DURATION);
        }
    }
}
