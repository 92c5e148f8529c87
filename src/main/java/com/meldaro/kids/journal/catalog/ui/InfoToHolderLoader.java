/*
 * Binds one catalog entry (a JournalInfo) to the views of an InfoViewHolder and wires the clicks
 * that open, buy, download or preview it. load() always fills the icon, title and price state.
 * Only when setShowDescription(true) was called first does it also fill the description, main
 * button, secondary demo/online button and size. Clicks branch on the installed, free, purchased
 * and ad-support flags to open a viewer, start a store purchase or start a download through the
 * shared DownloadManager. Progress reaches a button through a ProgressDownloadListener kept in a
 * static weak map, and a completed download records its installed version in the default
 * SharedPreferences.
 */
package com.meldaro.kids.journal.catalog.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.analytics.firstlaunch.FirstLaunchFunnel;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.description.DescriptionFragment;
import com.meldaro.kids.journal.download.DownloadFile;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.purchase.amazon.AmazonPurchasingListener;
import com.meldaro.kids.journal.sound.podcasts.PodcastPlayerActivity;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.IconLoaderTask;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.library.common.utils.LocaleUtils;
import com.meldaro.library.common.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Map;
import java.util.WeakHashMap;

public class InfoToHolderLoader {

    private Activity activity;
    private JournalInfo info;
    private InfoViewHolder holder;
    /**
     * Defaults to false, so load() stops after the price state unless setShowDescription(true)
     * runs before it.
     */
    private boolean isShowDescription = false;
    /**
     * Size is looked up only when this is true and the description is shown, because the collapsed
     * path returns before the size code.
     */
    private boolean withSize = false;
    /**
     * The singleton is taken once here; every progress query, listener and download call in this
     * loader goes through it.
     */
    private DownloadManager downloadManager;
    /**
     * Static, so it is shared by every loader. A view that is bound again can have the progress
     * listener from its earlier binding found and detached. Both are held weakly, so views of a
     * left screen and listeners of ended downloads are freed.
     */
    private static Map<View, WeakReference<DownloadFile.IDownloadListener>> uiListenersCache = new WeakHashMap<>();

    public InfoToHolderLoader(Activity activity, JournalInfo info, InfoViewHolder holder, boolean withSize) {
        this.activity = activity;
        this.info = info;
        this.holder = holder;
        this.withSize = withSize;
        downloadManager = DownloadManager.getInstance();
    }

    /**
     * Divides by 1024 per step and prints one decimal. For 1500 the loop does not run, so the
     * result is 1500/1024.0 = 1.46, giving "1.5 kB". For 5,000,000 one pass gives 4882 and 'M',
     * then 4882/1024.0 gives "4.8 MB". String.format without a Locale uses the default locale, so
     * the decimal separator can vary.
     */
    private static String byteCountSI(long bytes) {
        if (-1024L < bytes && bytes < 1024L) return bytes + " B";
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999950L || bytes >= 999950L) {
            bytes /= 1024L;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1024.0, ci.current());
    }

    /**
     * A StateListDrawable uses the first state set that matches, so the pressed entry must come
     * before the empty set, which matches every state.
     */
    private Drawable createOpenSelector() {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getColor(R.attr.colorControlHighlight)));
        selector.addState(new int[]{}, new ColorDrawable(getColor(R.attr.colorPrimary)));
        return selector;
    }

    public void load() {
        // Programmatic entries take a bundled drawable named from the id plus "_icon". Other
        // entries load their icon in a background task, keyed by id and current language.
        if (info.isProgrammatical) {
            holder.icon.setImageResource(this.activity.getResources().getIdentifier(info.id + "_icon", "drawable", this.activity.getPackageName()));
        } else {
            AppUtils.executeTask(new IconLoaderTask(holder.icon), new String[]{info.id, LocaleUtils.getLang(activity)});
        }
        holder.title.setText(info.title);

        // One listener serves the main button and, for installed entries that are not packs, the
        // icon. Clicks are ignored while this id is downloading.
        View.OnClickListener onPlayButtonlistener = new View.OnClickListener() {
            public void onClick(View view) {
                if (!downloadManager.isDownloading(info.id)) {
                    if (info.installed) {
                        // The analytics action tells an icon tap from a button tap by the clicked
                        // view's type.
                        final String action = view instanceof ImageView ? Analytics.CATEGORY_OPEN_ICON : Analytics.CATEGORY_OPEN;
                        AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, action, AppUtils.getNameForLogging(info.id, info.title));
                        installedButtonClicked();
                    } else {
                        // Free with ads goes to online viewing, and paid but unbought goes to the
                        // store. What remains, free without ads or already purchased, is
                        // downloaded.
                        if (EntityUtils.isFree(info) && Boolean.TRUE.equals(info.adSupport)) {
                            watchWithAd(info, holder.button);
                        } else if (!EntityUtils.isFree(info) && !info.purchased) {
                            AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, Analytics.CATEGORY_BUY_CLICK, AppUtils.getNameForLogging(info.id, info.title));
                            doPurchase();
                        } else {
                            if (EntityUtils.isFree(info)) {
                                AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, Analytics.CATEGORY_DOWNLOAD_FREE, AppUtils.getNameForLogging(info.id, info.title));
                            } else {
                                AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, Analytics.CATEGORY_DOWNLOAD_PURCHASED, AppUtils.getNameForLogging(info.id, info.title));
                            }
                            // Even free entries are flagged purchased here, so later bindings of
                            // this same JournalInfo show owned styling rather than a price.
                            info.purchased = true;
                            doDownload(info.id, holder.button);
                        }
                    }
                }
            }
        };

        // The buy colour is the default; the installed and purchased branches below override it
        // with the theme's primary colour.
        holder.price.setTextColor(this.activity.getResources().getColor(R.color.buy_button));
        if (info.installed) {
            if (!info.isPackOrSubscription) {
                holder.icon.setOnClickListener(onPlayButtonlistener);
            }
            holder.price.setTextColor(getColor(R.attr.colorPrimary));
            // An update takes precedence over everything else. Otherwise packs and subscriptions
            // read as purchased, and single journals as installed.
            holder.price.setText(info.hasUpdate ? R.string.catalog_state_has_update : info.isPackOrSubscription ? R.string.catalog_state_purchased : R.string.catalog_state_installed);
        } else {
            holder.icon.setClickable(false);

            if (EntityUtils.isFree(info)) {
                holder.price.setText(R.string.catalog_state_free);
            } else {
                if (info.purchased) {
                    holder.price.setTextColor(getColor(R.attr.colorPrimary));
                    holder.price.setText(info.subscribed ? R.string.catalog_state_subscribed : R.string.catalog_state_purchased);
                } else {
                    holder.price.setText(getPrice());
                }
            }
        }

        // Listeners from this view's previous binding are detached before anything new is
        // attached. This must happen before the early return, or a recycled row could keep showing
        // another entry's progress.
        removeUIListenersForButton(holder.button);
        removeUIListenersForButton(holder.demoButton);
        // Overrides whichever price text was chosen above.
        if (Build.HIDE_PRICE()) {
            holder.price.setText("...");
            holder.price.setGravity(Gravity.RIGHT);
        }

        // Collapsed mode hides the description and both buttons and leaves the size view
        // untouched.
        if (!isShowDescription) {
            holder.description.setVisibility(View.GONE);
            holder.button.setVisibility(View.GONE);
            holder.demoButton.setVisibility(View.GONE);
            return;
        }

        // In expanded mode the price view is hidden, since the main button's label carries that
        // state.
        holder.price.setVisibility(View.GONE);

        String description = info.longDescription;
        // Converts literal backslash-n sequences from the data into real line breaks. A null
        // description becomes empty text.
        description = description == null ? "" : description.replace("\\n", "\n");
        holder.description.setText(description);

        TextView playButton = holder.button;
        // Owned, installed or free entries get the themed open selector; only unbought paid
        // entries get the buy background.
        if (info.installed || info.purchased || EntityUtils.isFree(info)) {
            UIUtils.setBackground(playButton, createOpenSelector());
        } else {
            playButton.setBackgroundResource(R.drawable.button_buy_selector);
        }
        playButton.setOnClickListener(onPlayButtonlistener);

        if (info.installed) {
            playButton.setText(info.hasUpdate ? R.string.catalog_action_update : R.string.catalog_action_open);
        } else {
            // A download started in an earlier binding is picked up again. A "completed" progress
            // string shows Open, and any other value is shown as progress. A fresh listener is
            // attached and cached so the next rebinding can detach it.
            if (downloadManager.isDownloading(info.id)) {
                CharSequence progress = downloadManager.getProgress(info.id);
                if (progress.equals("completed")) {
                    playButton.setText(R.string.catalog_action_open);
                } else {
                    playButton.setText(UIUtils.getProgress(activity, progress.toString()));
                }
                final ProgressDownloadListener miniListener = new ProgressDownloadListener(holder.button, journalDownloadUIAction);
                downloadManager.setListenerForId(miniListener, info.id);
                uiListenersCache.put(playButton, new WeakReference<>(miniListener));
            } else {
                // Purchased packs and subscriptions show Open rather than a download label.
                if (info.isPackOrSubscription && info.purchased) {
                    playButton.setText(R.string.catalog_action_open);
                } else {
                    playButton.setText(EntityUtils.isFree(info) || info.purchased ? getString(R.string.catalog_action_download) : getPrice());
                }
            }
        }

        UIUtils.setBackground(holder.demoButton, createOpenSelector());
        // The secondary button shows online viewing for unbought paid ad-supported entries, or
        // else a demo when one is available; otherwise it is hidden.
        if (!info.purchased && !EntityUtils.isFree(info) && Boolean.TRUE.equals(info.adSupport)) {
            initializeOnlineButton();
        } else if (demoIsAvailable()) {
            initializeDemoButton();
        } else {
            holder.demoButton.setVisibility(View.GONE);
        }

        // This placeholder stays until journalSizeAction replaces it with the looked-up size.
        String sizeString = activity.getResources().getString(R.string.catalog_size) + ": " + activity.getResources().getString(R.string.catalog_size_calc);
        holder.size.setText(sizeString);
        if (withSize) {
            holder.size.setVisibility(View.VISIBLE);
            setJournalSize(info.id);
        } else {
            holder.size.setVisibility(View.GONE);
        }
    }

    /**
     * Packs and subscriptions never show a size. When offline and not installed, updateSize(0) is
     * called directly, and that callback, finding no connection, shows the not-available text
     * instead of "0 B".
     */
    private void setJournalSize(String id) {
        if (info.isPackOrSubscription) {
            holder.size.setVisibility(View.GONE);
        } else {
            holder.size.setVisibility(View.VISIBLE);
            if (!WebUtils.isOnline(activity) && !info.installed) {
                journalSizeAction.updateSize(0);
            } else {
                downloadManager.getSize(id, info.installed, journalSizeAction);
            }
        }
    }

    private String getPrice() {
        return info.price;
    }

    /**
     * A demo is offered only when a demo id exists and the full entry is neither purchased nor
     * installed.
     */
    private boolean demoIsAvailable() {
        return TextUtils.isNotEmpty(info.demo) && !info.purchased && !info.installed;
    }

    /**
     * The argument is a theme attribute (R.attr), resolved against the activity's theme, not a
     * colour resource.
     */
    private int getColor(int resId) {
        return UIUtils.getColorFromAttribute(activity, resId);
    }

    /**
     * Reuses the demo button slot. Each click logs two analytics events before starting online
     * viewing.
     */
    private void initializeOnlineButton() {
        final TextView onlineButton = holder.demoButton;
        onlineButton.setText(R.string.catalog_button_online);
        onlineButton.setVisibility(View.VISIBLE);
        onlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, Analytics.CATEGORY_ONLINE, Analytics.ACTION_ONLINE_BUTTON_CLICK);
                AppUtils.trackEvent(activity, Analytics.EVENT_CATALOG, Analytics.CATEGORY_ONLINE, Analytics.ACTION_ONLINE_BUTTON_CLICK_FREE);
                watchWithAd(info, onlineButton);
            }
        });
    }

    /**
     * An installed version of 0 means the journal was never downloaded, so it is fetched behind a
     * progress dialog first. Otherwise the viewer opens at once with ads enabled.
     */
    private void watchWithAd(JournalInfo info, TextView button) {
        if (!AppUtils.isOnlineWithDialog(activity, R.string.dialog_online_error)) return;
        if (getSettings().getFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, 0) == 0) {
            showOnlineProgressDialog(button, info);
        } else {
            startViewerActivity(info.id, true);
        }
    }

    /**
     * The Bundle passes the journal id to the hosting activity's dialog. This custom adapter
     * replaces journalDownloadLogicAction for the download, so only the free branch of finished()
     * records funnel success and marks the entry installed. The paid branch stores the version
     * itself and opens the ad-supported viewer.
     */
    private void showOnlineProgressDialog(final TextView button, final JournalInfo info) {
        final Bundle bundle = new Bundle();
        bundle.putString("journal_id", info.id);
        // 7 is the online progress dialog id of the hosting activity
        activity.showDialog(StructuredCatalogActivity.DIALOG_ONLINE_DOWNLOAD, bundle);
        doDownload(info.id, button, new Runnable() {
            public void run() {
                if (EntityUtils.isFree(info)) {
                    journalDownloadUIAction.run();
                } else {
                    button.setText(R.string.catalog_button_online);
                }
            }
        },
                new DownloadFile.IDownloadAdapter() {
                    public void error(String message) {
                        dismissDialog();
                        button.setText(R.string.catalog_button_online);
                    }

                    public void finished() {
                        dismissDialog();
                        if (EntityUtils.isFree(info)) {
                            journalDownloadLogicAction.finished();
                        } else {
                            getSettings().edit().putFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, info.version).commit();
                            startViewerActivity(info.id, true);
                        }
                    }

                    // Activity.dismissDialog throws if no dialog with that id was shown through
                    // showDialog; that exception is ignored here.
                    private void dismissDialog() {
                        try {
                            activity.dismissDialog(StructuredCatalogActivity.DIALOG_ONLINE_DOWNLOAD);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Demos track their installed state with a boolean under the demo id plus "_installed",
     * separate from the version key used for full journals. The finish runnable restores the Demo
     * label.
     */
    private void initializeDemoButton() {
        final TextView demoButton = holder.demoButton;
        final String demoId = info.demo;
        demoButton.setText(R.string.catalog_button_demo);
        demoButton.setVisibility(View.VISIBLE);
        final Runnable demoDownloadAction = new Runnable() {
            public void run() {
                demoButton.setText(activity.getString(R.string.catalog_button_demo));
            }
        };
        // Reattaches to a demo download already running, the same way load() does for the main
        // button.
        if (downloadManager.isDownloading(demoId)) {
            CharSequence progress = downloadManager.getProgress(demoId);
            if (progress.equals("completed")) {
                demoButton.setText(R.string.catalog_button_demo);
            } else {
                demoButton.setText(UIUtils.getProgress(activity, progress.toString()));
            }
            final ProgressDownloadListener miniListener = new ProgressDownloadListener(demoButton, demoDownloadAction);
            downloadManager.setListenerForId(miniListener, demoId);
            uiListenersCache.put(demoButton, new WeakReference<>(miniListener));
        } else {
            demoButton.setText(R.string.catalog_button_demo);
        }

        demoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks during a demo download are ignored. An installed demo opens without ads;
                // otherwise the demo is downloaded and flagged installed when it finishes.
                if (!downloadManager.isDownloading(demoId)) {
                    if (getSettings().getBoolean(demoId + "_installed", false)) {
                        startViewerActivity(demoId, false);
                    } else {
                        doDownload(demoId, demoButton, demoDownloadAction, new DownloadFile.IDownloadAdapter() {
                            @Override
                            public void finished() {
                                getSettings().edit().putBoolean(demoId + "_installed", true).commit();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Removes from the DownloadManager the listener remembered for this button, then forgets the
     * entry so it is not removed twice.
     */
    private void removeUIListenersForButton(TextView button) {
        if (uiListenersCache.containsKey(button)) {
            downloadManager.removeListener(uiListenersCache.get(button).get());
            uiListenersCache.remove(button);
        }
    }

    /**
     * Returns this so it can be chained before load(), which is where the flag is read.
     */
    public InfoToHolderLoader setShowDescription(boolean isShowDescription) {
        this.isShowDescription = isShowDescription;
        return this;
    }

    /**
     * After a successful purchase, single journals drop their demo: its button is hidden, its
     * download is interrupted and its files are deleted. The full journal is then downloaded if
     * never installed, or else marked installed in place. Packs skip the demo and download
     * handling and are marked installed straight away.
     */
    private void doPurchase() {
        Runnable onPurchase = new Runnable() {
            public void run() {
                AppUtils.purchased(info, activity);
                UIUtils.setBackground(holder.button, createOpenSelector());
                if (!info.isPackOrSubscription) {
                    holder.demoButton.setVisibility(View.GONE);
                    if (downloadManager.isDownloading(info.demo)) {
                        downloadManager.interrupt(info.demo);
                    }
                    FileUtils.deleteDemo(info.demo, getSettings());
                    if (getSettings().getFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, 0) == 0) {
                        doDownload(info.id, holder.button);
                    } else {
                        journalDownloadLogicAction.finished();
                        journalDownloadUIAction.run();
                        holder.price.setText(activity.getString(R.string.catalog_state_purchased));
                    }
                } else {
                    journalDownloadLogicAction.finished();
                    journalDownloadUIAction.run();
                    holder.price.setText(activity.getString(R.string.catalog_state_purchased));
                }
            }
        };
        // The Google Play path needs the hosting activity to be a StructuredCatalogActivity. On
        // Amazon the callback is registered before the purchase request so it is in place for the
        // result. With neither store, nothing happens.
        if (AppUtils.isGooglePlay()) {
            ((StructuredCatalogActivity) activity).getHelperDelegate().purchase(info, onPurchase);
        } else if (AppUtils.isAmazon()) {
            AmazonPurchasingListener.getInstance().setOnPurchaseListener(onPurchase);
            PurchasingService.purchase(info.id);
        }
    }

    /**
     * Opens an installed entry: in the DIBICAST build through the podcast player, and for packs by
     * showing the library. Packs first mark any open description fragment to be destroyed.
     */
    private void installedButtonClicked() {
        if (Build.IS_DIBICAST()) {
            final Intent intent = new Intent(activity, PodcastPlayerActivity.class);
            intent.putExtra("journal_id", info.id);
            activity.startActivity(intent);
        } else if (info.isPackOrSubscription) {
            StructuredCatalogActivity packCatalogActivity = ((StructuredCatalogActivity) activity);
            DescriptionFragment descriptionFragment = (DescriptionFragment) packCatalogActivity.getSupportFragmentManager().findFragmentByTag(StructuredCatalogActivity.TAG_DESCRIPTION);
            if (descriptionFragment != null) {
                descriptionFragment.setToBeDestroyed(true);
            }
            packCatalogActivity.showMyLib(holder.button);
        } else {
            // With an update pending, a two-item list asks what to do. Index 0 opens as is, and
            // index 1 deletes the installed journal and downloads it again.
            if (info.hasUpdate) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                startViewerActivity(info.id, EntityUtils.isFree(info) && Boolean.TRUE.equals(info.adSupport));
                                break;
                            case 1:
                                FileUtils.deleteJournal(info, getSettings());
                                doDownload(info.id, holder.button);
                                break;
                        }
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(info.title)
                        .setItems(new String[]{activity.getString(R.string.catalog_action_open), activity.getString(R.string.catalog_action_update),}, listener)
                        .setCancelable(true)
                        .create();
                dialog.show();
            } else {
                startViewerActivity(info.id, EntityUtils.isFree(info) && Boolean.TRUE.equals(info.adSupport));
            }
        }
    }

    private void startViewerActivity(String id, boolean advertisement) {
        UIUtils.startViewerActivity(activity, id, advertisement, true);
    }

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Uses the default completion pair: journalDownloadUIAction updates the labels, and
     * journalDownloadLogicAction records the install.
     */
    private void doDownload(String id, TextView button) {
        doDownload(id, button, journalDownloadUIAction, journalDownloadLogicAction);
    }

    /**
     * The funnel start is logged even when download() returns false; in that case nothing else
     * happens. When it returns true, the UI listener and the logic adapter are both registered on
     * the same id, and only the UI listener is cached for later removal.
     */
    private void doDownload(String id, TextView button, Runnable onFinished, final DownloadFile.IDownloadAdapter journalDownloadLogicAction) {
        FirstLaunchFunnel.getInstance().journalDownloadStart();
        if (downloadManager.download(activity, id)) {
            String progress = downloadManager.getProgress(id).toString();
            button.setText(UIUtils.getProgress(activity, progress));

            final ProgressDownloadListener uiListener = new ProgressDownloadListener(button, onFinished);
            downloadManager.setListenerForId(uiListener, id);
            uiListenersCache.put(button, new WeakReference<>(uiListener));
            downloadManager.setListenerForId(journalDownloadLogicAction, id);
            refreshGridView();
        }
    }

    private void refreshGridView() {
        ((StructuredCatalogActivity) activity).refreshGridView();
    }

    private String getString(int resId) {
        return activity.getString(resId);
    }

    /**
     * Runs when a main download finishes: switches the button and price to Open/Installed and
     * refreshes the grid.
     */
    private Runnable journalDownloadUIAction = new Runnable() {
        @Override
        public void run() {
            holder.button.setText(activity.getString(R.string.catalog_action_open));
            holder.price.setText(activity.getString(R.string.catalog_state_installed));
            refreshGridView();
        }
    };

    /**
     * Connectivity is checked again when the size arrives, so an installed entry shows its size
     * even when offline.
     */
    private DownloadFile.IDownloadAdapter journalSizeAction = new DownloadFile.IDownloadAdapter() {
        @Override
        public void updateSize(long size) {
            final StringBuilder sizeBuilder = new StringBuilder();
            sizeBuilder.append(activity.getResources().getString(R.string.catalog_size));
            sizeBuilder.append(": ");
            if (WebUtils.isOnline(activity) || info.installed) {
                sizeBuilder.append(byteCountSI(size));
            } else {
                sizeBuilder.append(activity.getResources().getString(R.string.error_size_not_available));
            }

            holder.size.setText(sizeBuilder.toString());
        }
    };

    /**
     * Writes the installed version with apply(), which saves asynchronously. It also updates the
     * shared JournalInfo so the next load() renders it as installed with no update.
     */
    private DownloadFile.IDownloadAdapter journalDownloadLogicAction = new DownloadFile.IDownloadAdapter() {
        @Override
        public void finished() {
            FirstLaunchFunnel.getInstance().journalDownloadSuccess();
            getSettings().edit().putFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, info.version).apply();
            info.installed = true;
            info.hasUpdate = false;
        }
    };

    /**
     * Pairs an ImageView with the id it is meant to show.
     */
    public static class ImageViewHolder {
        public ImageView imageView;
        public String id;

        public ImageViewHolder(ImageView imageView, String id) {
            this.imageView = imageView;
            this.id = id;
        }
    }
}
