/*
 * Holds the event, category and action strings passed to AppUtils.trackEvent, plus counters kept
 * in the default SharedPreferences and used to report purchases. It stores launch and purchase
 * counts, the first launch date, the last purchase date and the launch count at the last purchase,
 * each under a resource-string key. trackPurchase raises the purchase count. For the first three
 * purchases it reports the time and the number of launches since the previous purchase, or since
 * the first launch. It then saves the current date and launch count as the baseline for the next
 * purchase. updateEnabled has an empty body.
 */
package com.meldaro.kids.journal.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.DateUtils;
import com.meldaro.kids.journal.utils.L;

import java.util.Date;

public final class Analytics {

    // EVENTS -----------------------------------------------------------------------------------------------------------------------
    public static final String EVENT_APPLICATION = "application";
    public static final String EVENT_PURCHASE = "purchase";
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_FIRST = "first";
    public static final String EVENT_TV = "tv";
    public static final String EVENT_CATALOG = "catalog";

    // PUSH --------------------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_PUSH = "push";

    public static final String ACTION_PUSH_CLICK = "push_click";
    public static final String ACTION_PUSH_SHOWN = "push_shown";

    // SPLASH -----------------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_SPLASH = "splash";

    public static final String ACTION_SPLASH_SKIP = "click_splash_skip";
    public static final String ACTION_SPLASH_FULL_TIMEOUT = "click_splash_full_timeout";
    public static final String ACTION_SPLASH_PROMO_CLICK = "click_splsh_promo_";

    //Banners -------------------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_BANNER = "banner";

    // MENU -----------------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_MENU = "menu";

    public static final String ACTION_MENU_UPDATE = "click_menu_update";
    public static final String ACTION_MENU_BUY = "click_menu_buy";
    public static final String ACTION_MENU_DELETE_DEMO = "click_menu_delete_demo";
    public static final String ACTION_MENU_DELETE_JOURNAL = "click_menu_delete_journal";
    public static final String ACTION_MENU_REDOWNLOAD = "click_menu_redownload";
    public static final String ACTION_MENU_RESET_JOURNAL = "click_menu_reset_journal";
    public static final String ACTION_MENU_DOWNLOAD = "click_menu_download";
    public static final String ACTION_MENU_UPDATE_CATALOG = "click_menu_update_catalog";
    public static final String ACTION_MENU_RESTORE_PURCHASES = "click_menu_restore_purchases";
    public static final String ACTION_MENU_INTERRUPT_DOWNLOAD = "click_menu_interrupt_download";

    // DRAWER ELEMENTS -----------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_DRAWER = "drawer";

    public static final String ACTION_DRAWER_CATALOG = "click_drawer_catalog";
    public static final String ACTION_DRAWER_MY_LIB = "click_drawer_my_lib";
    public static final String ACTION_DRAWER_PACKS = "click_drawer_packs";
    public static final String ACTION_DRAWER_OUR_APPS = "click_drawer_our_apps";
    public static final String ACTION_DRAWER_SETTINGS = "click_drawer_settings";
    public static final String ACTION_DRAWER_ABOUT = "click_drawer_about";
    public static final String ACTION_DRAWER_FAB = "click_fab";
    public static final String ACTION_DRAWER_CATALOG_ERROR = "click_drawer_catalog_error";
    public static final String ACTION_DRAWER_CATALOG_EMPTY = "click_drawer_catalog_empty";
    public static final String ACTION_DRAWER_CATALOG_ERROR_DOWNLOAD = "click_catalog_error_download_button";

    // IAP -----------------------------------------------------------------------------------------------------------------------------
    public static final String CATEGORY_IAP = "iap";

    public static final String CATEGORY_BUY_CLICK = "buy_journal_click";
    public static final String CATEGORY_BUY_SUCCESS = "buy_journal_success";
    public static final String CATEGORY_BUY_ERROR = "buy_journal_error";
    public static final String CATEGORY_DOWNLOAD_FREE = "download_journal_free";
    public static final String CATEGORY_DOWNLOAD_PURCHASED = "download_journal_purchased";
    public static final String CATEGORY_DOWNLOAD_TOTAL = "download_journal_total";
    public static final String CATEGORY_FIRST_DAYS = "first_days";
    public static final String CATEGORY_SECOND_DAYS = "second_days";
    public static final String CATEGORY_THIRD_DAYS = "third_days";
    public static final String CATEGORY_FIRST_LAUNCHES = "first_launches";
    public static final String CATEGORY_SECOND_LAUNCHES = "second_launches";
    public static final String CATEGORY_THIRD_LAUNCHES = "third_launches";

    // FROM RECOMENDATION ---------------------------------------------------------------------------------------------
    public static final String CATEGORY_FROM_RECOMENDATION = "from_recomendation";

    // CHECK UPDATE ---------------------------------------------------------------------------------------------
    public static final String CATEGORY_CHECK_UPDATE = "check_update";

    public static final String ACTION_CHECK_UPDATE_HAS_UPDATE = "check_update_has_update";
    public static final String ACTION_CHECK_UPDATE_HAS_UPDATE_CANCEL = "check_update_has_update_cancel";
    public static final String ACTION_CHECK_UPDATE_HAS_UPDATE_START_DOWNLOAD = "check_update_has_update_start_download";
    public static final String ACTION_CHECK_UPDATE_NO_UPDATE = "check_update_no_update";
    public static final String ACTION_CHECK_UPDATE_ERROR = "check_update_error";

    // RATE ---------------------------------------------------------------------------------------------
    public static final String CATEGORY_RATE_DIALOG = "rate_dialog";

    public static final String ACTION_RATE_RATE = "click_rate_dialog_rate";
    public static final String ACTION_RATE_LATER = "click_rate_dialog_later";
    public static final String ACTION_RATE_DO_NOT_SHOW = "click_rate_dialog_do_not_show";

    // ONLINE --------------------------------------------------------------------------------------------
    public static final String CATEGORY_ONLINE = "online";

    public static final String ACTION_ONLINE_BUTTON_CLICK = "click_online_button";
    public static final String ACTION_ONLINE_BUTTON_CLICK_BUY = "click_online_buy";
    public static final String ACTION_ONLINE_BUTTON_CLICK_FREE = "click_online_free";

    // VIEWER --------------------------------------------------------------------------------------------
    public static final String CATEGORY_VIEWER = "viewer";
    public static final String CATEGORY_OPEN = "open_journal";
    public static final String CATEGORY_OPEN_ICON = "open_journal_icon";

    // VIDEO AD  --------------------------------------------------------------------------------------------
    public static final String ACTION_VIDEO_AD = "video_ad";

    // FIRST LAUNCH FLOW --------------------------------------------------------------------------
    public static final String CATEGORY_FIRST_LAUNCH = "launch";

    /**
     * The numeric prefixes make the first-launch funnel steps sort in order. The 3_1 steps record
     * whether the catalog initialized after its download.
     */
    public static final String ACTION_FIRST_LAUNCH_START_APP = "1_first_launch_start_app";
    public static final String ACTION_FIRST_LAUNCH_CATALOG_DOWNLOAD_START = "2_first_launch_catalog_download_start";
    public static final String ACTION_FIRST_LAUNCH_CATALOG_DOWNLOAD_SUCCESS = "3_first_launch_catalog_download_success";
    public static final String ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_SUCCESS = "3_1_first_launch_catalog_initialize_success";
    public static final String ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_FAILED = "3_1_first_launch_catalog_initialize_failed";

    public static final String ACTION_FIRST_LAUNCH_DESCRIPTION_VIEW = "4_first_launch_description_view";
    public static final String ACTION_FIRST_LAUNCH_JOURNAL_DOWNLOAD_START = "5_first_launch_journal_download_start";
    public static final String ACTION_FIRST_LAUNCH_JOURNAL_DOWNLOAD_SUCCESS = "6_first_launch_journal_download_success";

    public static final String ACTION_FIRST_LAUNCH_JOURNAL_PURCHASE_START = "7_first_launch_journal_purchase_start";
    public static final String ACTION_FIRST_LAUNCH_JOURNAL_PURCHASE_SUCCESS = "8_first_launch_journal_purchase_success";

    public static final String ACTION_FIRST_LAUNCH_JOURNAL_VIEW = "9_first_launch_journal_view";

    /**
     * No instances are made; every member is static.
     */
    private Analytics() {

    }

    public static void updateEnabled(Context context, boolean enabled) {
    }

    /**
     * A missing counter reads as 0, so the first call stores 1. commit writes synchronously before
     * it returns.
     */
    public static void increaseNumberOfLaunches(Context context) {
        SharedPreferences prefs = getSettings(context);
        long numberOfLaunches = prefs.getLong(context.getString(R.string.key_number_of_launches), 0L);

        prefs.edit().putLong(context.getString(R.string.key_number_of_launches), numberOfLaunches + 1).commit();
    }

    /**
     * trackPurchase reads this value back right after the increment, and it becomes the ordinal of
     * the purchase that gets reported.
     */
    public static void increaseNumberOfPurchases(Context context) {
        SharedPreferences prefs = getSettings(context);
        long numberOfPurchases = prefs.getLong(context.getString(R.string.key_number_of_purchases), 0L);

        prefs.edit().putLong(context.getString(R.string.key_number_of_purchases), numberOfPurchases + 1).commit();
    }

    /**
     * Stores the date as the string from DateUtils.getCurrentDate. getDaysSinceLastLaunch parses
     * it back with DateUtils.getDate, so the two formats must agree.
     */
    public static void saveFirstlLaunchDate(Context context) {
        getSettings(context).edit().putString(context.getString(R.string.key_first_launch_date), DateUtils.getCurrentDate()).commit();
    }

    private static long getTotalNumberOfLaunches(Context context) {
        return getSettings(context).getLong(context.getString(R.string.key_number_of_launches), 0L);
    }

    /**
     * Returns 0 when no purchase has been recorded, so the launch delta for the first purchase
     * equals the total number of launches.
     */
    private static long getLastPurchaseNumberOfLaunches(Context context) {
        return getSettings(context).getLong(context.getString(R.string.key_last_purchase_launches), 0L);
    }

    /**
     * Measures from the last purchase date when one is stored, and otherwise from the first launch
     * date. It never measures from the most recent launch.
     */
    private static String getDaysSinceLastLaunch(Context context) {
        SharedPreferences prefs = getSettings(context);
        Date lastDate;
        if (prefs.contains(context.getString(R.string.key_last_purchase_date))) {
            lastDate = DateUtils.getDate(context, prefs.getString(context.getString(R.string.key_last_purchase_date), null));
        } else {
            lastDate = DateUtils.getDate(context, prefs.getString(context.getString(R.string.key_first_launch_date), null));
        }

        Date current = new Date();

        long diff = current.getTime() - lastDate.getTime();

        // Integer division rounds down to whole days. For example, a difference of 100 hours gives
        // 4 days.
        long days = diff / (24 * 60 * 60 * 1000);

        // Months are fixed 30-day blocks and years are 12 such blocks. Examples: 29 days gives "29
        // D", 45 days gives "1 M", 359 days gives "11 M", and 360 days gives "1 Y".
        if (days < 30) {
            return days + " D";
        }

        long months = days / 30;

        if (months < 12) {
            return months + " M";
        }

        long years = months / 12;

        return years + " Y";
    }

    /**
     * All counters share the default preferences file, which also holds the app language key.
     */
    private static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The steps must run in this order. Incrementing first makes numberOfPurchases the ordinal of
     * this purchase, 1 for the first. The delta and the elapsed time are computed against the
     * previous baseline, and only then is the baseline overwritten. If the baseline were written
     * first, both reports would show 0. The fourth and later purchases only update the counter and
     * the baseline. Any Exception is logged through L.e and not passed to the caller.
     */
    public static void trackPurchase(Context context) {
        try {
            Analytics.increaseNumberOfPurchases(context);

            long numberOfPurchases = getSettings(context).getLong(context.getString(R.string.key_number_of_purchases), 0L);

            // Example: with 12 launches in total and the previous purchase recorded at launch 5, a
            // second purchase reports "7" under CATEGORY_SECOND_LAUNCHES.
            long deltaLaunches = Analytics.getTotalNumberOfLaunches(context) - Analytics.getLastPurchaseNumberOfLaunches(context);

            if (numberOfPurchases == 1) {
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_FIRST_DAYS, getDaysSinceLastLaunch(context));
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_FIRST_LAUNCHES, String.valueOf(deltaLaunches));
            } else if (numberOfPurchases == 2) {
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_SECOND_DAYS, getDaysSinceLastLaunch(context));
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_SECOND_LAUNCHES, String.valueOf(deltaLaunches));
            } else if (numberOfPurchases == 3) {
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_THIRD_DAYS, getDaysSinceLastLaunch(context));
                AppUtils.trackEvent(context, Analytics.EVENT_PURCHASE, CATEGORY_THIRD_LAUNCHES, String.valueOf(deltaLaunches));
            }

            // These two writes become the baseline that the next purchase measures from.
            getSettings(context).edit().putString(context.getString(R.string.key_last_purchase_date), DateUtils.getCurrentDate()).commit();
            getSettings(context).edit().putLong(context.getString(R.string.key_last_purchase_launches), getTotalNumberOfLaunches(context)).commit();
        } catch (Exception e) {
            L.e("Error tracking purchase", e);
        }
    }
}
