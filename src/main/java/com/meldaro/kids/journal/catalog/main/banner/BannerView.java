/*
 * Shows a pager of banners as the header of a journal grid and switches pages on a timer. The
 * constructor starts a background task that downloads the banner list; when it finishes, the pager
 * gets an adapter and is shown if the list is non-empty, and is hidden otherwise. Each page
 * downloads its own image, and the first image to arrive fixes the pager height from its aspect
 * ratio and the page width. Switching runs through delayed handler messages: a switch scrolls the
 * pager, and when scrolling settles the page listener queues the next one; dragging and onPause
 * cancel it, onResume queues it again.
 */
package com.meldaro.kids.journal.catalog.main.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.catalog.CatalogPagerAdapter;
import com.meldaro.kids.journal.catalog.main.HeaderGridView;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.library.common.utils.WebUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI element that represents Banner header at the top of MainFragment.
 */
public class BannerView extends ViewPager {
    private static final int MSG_SWITCH_BANNER = 1;
    /**
     * Wait in milliseconds between automatic page switches.
     */
    private static final int DELAY_SWITCH_BANNER = 5000;
    private HeaderGridView mainGrid;
    private StructuredCatalogActivity activity;
    /**
     * Created on the UI thread with the constructor, so page changes run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == MSG_SWITCH_BANNER) {
                final PagerAdapter adapter = getAdapter();
                if (adapter == null || adapter.getCount() <= 0) {
                    return;
                }
                // Wraps around: with 3 banners, item 2 goes to 0 and item 0 to 1. With a single
                // banner the item stays 0, no scroll happens, and no further switch is queued.
                setCurrentItem(getCurrentItem() == adapter.getCount() - 1 ? 0 : getCurrentItem() + 1);
            }
        }
    };
    private int bannerWidth;
    private int bannerHeight;
    private ViewPager viewPager;
    private final Map<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

    public BannerView(final StructuredCatalogActivity activity, HeaderGridView mainGrid) {
        super(activity);
        this.activity = activity;
        this.mainGrid = mainGrid;
        // The grid's grandparent is cast to the catalog's category pager; CATEGORY banners change
        // its page.
        this.viewPager = (ViewPager) mainGrid.getParent().getParent();

        setId(View.NO_ID);
        setClipChildren(false);
        // Keeps up to two pages on each side alive, so their image views and downloads are not
        // rebuilt on every swipe.
        setOffscreenPageLimit(2);
        final int horizontalPadding = activity.getResources().getDimensionPixelSize(R.dimen.grid_items_padding);
        setPageMargin(horizontalPadding);

        AppUtils.executeTask(new AsyncTask<Void, Void, List<Banner>>() {
            @Override
            protected List<Banner> doInBackground(Void... params) {
                // The list is fetched only when the device is online and the path exists;
                // otherwise the empty list hides the pager.
                String path = AppUtils.getBannerLink(activity, "banner.xml");
                if (WebUtils.isOnline(activity) && AppUtils.exists(path)) {
                    return Banner.createListFromXML(path);
                }
                return new ArrayList<Banner>();
            }

            @Override
            protected void onPostExecute(List<Banner> banners) {
                if (banners.isEmpty()) {
                    setAdapter(null);
                    setVisibility(GONE);
                } else {
                    setAdapter(new BannerAdapter(activity, banners));
                    setVisibility(View.VISIBLE);
                }
            }
        });
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle cancels a queued switch, so the pager does not jump while the
                // user moves it; back at idle the five-second wait starts again.
                if (state != SCROLL_STATE_IDLE) {
                    handler.removeMessages(MSG_SWITCH_BANNER);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_SWITCH_BANNER, DELAY_SWITCH_BANNER);
                }
            }
        });
    }

    /**
     * A height of 0 means the pager is not sized yet, so only the first image after an adapter is
     * built resizes it; later images keep that height.
     */
    private synchronized void setSize(int height) {
        if (bannerHeight != 0) {
            return;
        }
        this.bannerHeight = height;

        // The grid's header adapter is notified after the layout params change, so the header row
        // is laid out again at the new height.
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
        ((HeaderGridView.HeaderViewGridAdapter) mainGrid.getAdapter()).notifyDataSetChanged();

        this.post(new Runnable() {
            @Override
            public void run() {
                // The fade starts only when no animation is set on the pager, so repeated calls
                // don't stack fades.
                if (getAnimation() == null) {
                    final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.banner_fade_in);
                    startAnimation(animation);
                }
            }
        });
    }

    public void onPause() {
        handler.removeMessages(MSG_SWITCH_BANNER);
    }

    public void onResume() {
        handler.sendEmptyMessageDelayed(MSG_SWITCH_BANNER, DELAY_SWITCH_BANNER);
    }

    private class BannerAdapter extends PagerAdapter {
        private List<Banner> banners;
        private Context context;

        public BannerAdapter(Context context, List<Banner> banners) {
            this.banners = banners;

            // Page width in pixels is the pager width times the page fraction. Example: a 1000 px
            // pager with fraction 0.8 gives 800. Resetting the height lets the new adapter's first
            // image size the pager.
            bannerWidth = Math.round(getWidth() * getPageWidth(0));
            bannerHeight = 0;

            this.context = context;
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Banner banner = banners.get(position);
            final ImageView imageView = new ImageView(context);

            // The image later goes into the background, so this foreground drawable, the theme's
            // selectable item background, draws press feedback over the banner.
            AppUtils.executeTask(new DownloadImageTask(context, imageView), AppUtils.getBannerLink(getContext(), banner.image));

            container.addView(imageView);
            imageView.setImageDrawable(getClickDrawable());
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.trackEvent(context, Analytics.EVENT_CLICK, Analytics.CATEGORY_BANNER, banner.data);
                    // A banner of missing or unknown type does nothing.
                    if (banner.type == null) {
                        return;
                    }
                    switch (banner.type) {
                        case CATEGORY:
                            // Moves to the first catalog page whose category id equals data; if
                            // none matches, the page stays.
                            final CatalogPagerAdapter adapter = (CatalogPagerAdapter) viewPager.getAdapter();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (adapter.getCategory(i).id.equals(banner.data)) {
                                    viewPager.setCurrentItem(i, true);
                                    break;
                                }
                            }
                            break;
                        case LINK:
                            AppUtils.goToMarket(banner.data, context, false);
                            break;
                        case JOURNAL:
                            // An id that the activity's scheme does not know is ignored.
                            final JournalInfo info = activity.getScheme().findInfoById(banner.data);
                            if (info != null) {
                                UIUtils.showDescriptionFragment(activity.getSupportFragmentManager(), null, info);
                            }
                            break;
                    }
                }
            });
            return imageView;
        }

        private Drawable getClickDrawable() {
            int[] clickableItemBackground = new int[]{
                    android.R.attr.selectableItemBackground
            };
            final TypedArray a = context.obtainStyledAttributes(clickableItemBackground);
            final Drawable clickDrawable = a.getDrawable(0);
            // The styled attributes are recycled once the drawable has been read from them.
            a.recycle();
            return clickDrawable;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the image views themselves, so a view matches the object that
            // instantiateItem returned for it.
            return view.equals(object);
        }

        /**
         * Every page has the same width, a fraction of the pager read as a float from the
         * banner_width dimension.
         */
        @Override
        public float getPageWidth(int position) {
            TypedValue outValue = new TypedValue();
            getResources().getValue(R.dimen.banner_width, outValue, true);
            return outValue.getFloat();
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<ImageView> bmImage;

        public DownloadImageTask(Context context, ImageView imageView) {
            this.bmImage = new WeakReference<ImageView>(imageView);
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap resultBitmap = null;

            // The cache maps a URL to a weakly held bitmap; a download happens only when the URL
            // is missing or its bitmap has been collected. A failed decode stores a reference to
            // null, so the next request tries again.
            if (!cache.containsKey(urldisplay) || cache.get(urldisplay).get() == null) {
                InputStream in = null;
                try {
                    in = new java.net.URL(urldisplay).openStream();
                    resultBitmap = BitmapFactory.decodeStream(in);
                    cache.put(urldisplay, new WeakReference<Bitmap>(resultBitmap));
                } catch (Exception e) {
                    L.e(e.getMessage());
                    e.printStackTrace();
                } finally {
                    FileUtils.close(in);
                }
            }

            // A fresh bitmap is still held by resultBitmap, so its weak entry cannot be cleared
            // yet; if the download failed, an old entry or the null result is returned, giving
            // null either way.
            WeakReference<Bitmap> bitmapRef = cache.get(urldisplay);
            return bitmapRef != null ? bitmapRef.get() : resultBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A cancelled task drops its view reference and leaves the view untouched.
            if (isCancelled()) {
                this.bmImage = null;
                return;
            }

            if (this.bmImage != null) {
                final ImageView imageView = this.bmImage.get();
                if (imageView != null) {
                    // After a failed download the background is cleared, so only the click
                    // drawable remains.
                    if (result == null) {
                        UIUtils.setBackground(imageView, null);
                        return;
                    }
                    final int w = result.getWidth();
                    final int h = result.getHeight();
                    // The float factor avoids integer division. Example: bannerWidth 800 and a
                    // 1600×400 image give 800 / 1600 × 400 = 200 px; in integers 800 / 1600 would
                    // be 0.
                    final int height = Math.round(bannerWidth * 1.0f / w * h);
                    setSize(height);
                    UIUtils.setBackground(imageView, new BitmapDrawable(getResources(), result));
                    return;
                }
            }
            // No view is left to show the bitmap, so its pixel memory is released here.
            if (result != null) {
                result.recycle();
            }
        }
    }
}
