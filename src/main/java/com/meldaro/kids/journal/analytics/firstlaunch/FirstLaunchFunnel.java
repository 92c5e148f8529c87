package com.meldaro.kids.journal.analytics.firstlaunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.utils.AppUtils;

/**
 * The steps of the first-launch flow (Analytics.ACTION_FIRST_LAUNCH_*). Each step is tracked the
 * first time it happens after install and never again: a flag per step in the default shared
 * preferences remembers it. init must run before any step, which JournalApplication does.
 */
public final class FirstLaunchFunnel {

    private static final FirstLaunchFunnel INSTANCE = new FirstLaunchFunnel();

    private static final String KEY_PREFIX = "first_launch_funnel_";

    private Context context;

    private FirstLaunchFunnel() {
    }

    public static FirstLaunchFunnel getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, which outlives every screen that reports a step.
     */
    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public void catalogDownloadStart() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_CATALOG_DOWNLOAD_START);
    }

    public void catalogDownloadSuccess() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_CATALOG_DOWNLOAD_SUCCESS);
    }

    public void catalogInitializeSuccess() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_SUCCESS);
    }

    public void catalogInitializeFailed() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_FAILED);
    }

    public void journalDownloadStart() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_JOURNAL_DOWNLOAD_START);
    }

    public void journalDownloadSuccess() {
        trackOnce(Analytics.ACTION_FIRST_LAUNCH_JOURNAL_DOWNLOAD_SUCCESS);
    }

    /**
     * Synchronized so a step reported from two threads at once is still tracked only once.
     */
    private synchronized void trackOnce(String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = KEY_PREFIX + action;
        if (!prefs.getBoolean(key, false)) {
            prefs.edit().putBoolean(key, true).commit();
            AppUtils.trackEvent(context, Analytics.EVENT_FIRST, Analytics.CATEGORY_FIRST_LAUNCH, action);
        }
    }
}
