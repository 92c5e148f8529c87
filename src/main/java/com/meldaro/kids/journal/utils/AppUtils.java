/*
 * Stateless static helpers for the app. They build one-entry Bundles, check the API level and the
 * build-time market, and read flags from default SharedPreferences. Others open market or web
 * links with a browser fallback, report connectivity with a dialog, and measure free storage. The
 * rest hash the device id, probe URLs with HEAD, build promo and banner links from the market and
 * language, run AsyncTasks on the thread pool, and record purchases. The only state they read is
 * Constants.MARKET and the default preferences.
 */
package com.meldaro.kids.journal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.library.common.markets.Market;
import com.meldaro.library.common.utils.LocaleUtils;
import com.meldaro.library.common.utils.WebUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

    /**
     * True on API level 21 itself as well as above it.
     */
    public static boolean isGreaterThan21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True on API level 11 itself as well as above it.
     */
    public static boolean isGreaterThan11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Each createBundle overload returns a new Bundle holding a single entry of the overload's
     * type under key.
     */
    public static Bundle createBundle(String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    public static Bundle createBundle(String key, boolean value) {
        Bundle params = new Bundle();
        params.putBoolean(key, value);
        return params;
    }

    public static Bundle createBundle(String key, int value) {
        Bundle params = new Bundle();
        params.putInt(key, value);
        return params;
    }

    public static Bundle createBundle(String key, Serializable value) {
        Bundle params = new Bundle();
        params.putSerializable(key, value);
        return params;
    }

    /**
     * The market checks compare against the market fixed at build time in Constants.MARKET.
     */
    public static boolean isGooglePlay() {
        return Constants.MARKET == Market.GOOGLE_PLAY;
    }

    public static boolean isAmazon() {
        return Constants.MARKET == Market.AMAZON;
    }

    public static boolean isChina() {
        return Constants.MARKET == Market.CHINA;
    }

    /**
     * An unset preference counts as enabled.
     */
    public static boolean isLoggingEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_acra_enabled), true);
    }

    public static void trackEvent(Context context, String action, String item, String data) {
        isLoggingEnabled(context);
    }

    /**
     * Vibrates for 35 ms; Android requires the VIBRATE permission for this.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(35);
    }

    public static void goToMarket(String link, Context context) {
        goToMarket(link, context, true);
    }

    /**
     * Tries to view the link directly. If startActivity throws, for example because no app handles
     * the market link, and the flag is set, the market's linkPrefix is swapped for its
     * webLinkPrefix and the result is opened through openUrl.
     */
    public static void goToMarket(String link, Context context, boolean openBrowserIfNoMarket) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(link));
            context.startActivity(webIntent);
        } catch (Exception e) {
            if (openBrowserIfNoMarket) {
                openUrl(context, link.replace(Constants.MARKET.linkPrefix, Constants.MARKET.webLinkPrefix));
            }
        }
    }

    /**
     * Failures are logged and swallowed, so callers get no signal.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            context.startActivity(webIntent);
        } catch (Exception e) {
            L.e("Error opening url: " + url, e);
        }
    }

    public static boolean isOnlineWithDialog(Context context) {
        return isOnlineWithDialog(context, R.string.error_no_connection);
    }

    /**
     * Callers can simply return on false, since the error dialog has already been shown.
     */
    public static boolean isOnlineWithDialog(Context context, int messageId) {
        boolean online = WebUtils.isOnline(context);
        if (!online) {
            Dialogs.showErrorDialog(context, messageId, null);
        }
        return online;
    }

    /**
     * The product is taken in double so a large card cannot overflow int. For example, 1,000,000
     * blocks of 4096 bytes is 4,096,000,000, which is beyond int range.
     */
    public static double getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        return sdAvailSize;
    }

    /**
     * A null context means sound is on, which matches the preference default.
     */
    public static boolean isUseSound(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_use_sound), true);
    }

    /**
     * For example, journal "j1" and page "cover" give "j1_cover".
     */
    public static String getNameForLogging(String journalId, String pageName) {
        return journalId + "_" + pageName;
    }

    /**
     * Relaunches the activity with its own intent, using clear-top, new-task and no-animation
     * flags.
     */
    public static void restart(Activity activity) {
        Intent intent = activity.getIntent();
        activity.fileList();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Returns the MD5 hex of ANDROID_ID in upper case (32 characters) instead of the raw id.
     */
    public static String getDeviceId(Context context) {
        String deviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return md5(deviceID).toUpperCase();
    }

    private final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xFF makes each byte unsigned, and padding keeps two digits: byte -1
            // gives "ff", byte 10 gives "a" and then "0a".
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            L.e(e.getMessage());
        }
        return "";
    }

    public static boolean exists(String path){
        try {
            // setFollowRedirects is static, so it affects every HttpURLConnection created
            // afterwards in the process; a redirect status therefore returns false here.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(path).openConnection();
            con.setRequestMethod("HEAD");
            // Only HTTP 200 counts. This does network I/O, so call it off the main thread, where
            // Android throws; that exception is caught and yields false.
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getOurAppsLink(Context context, String page) {
        return "https://promo.example/" + getLinkPath(context) + page;
    }

    public static String getBannerLink(Context context, String page) {
        // String.replace swaps every occurrence of "data" in the configured link.
        return Config.Links.getLink().replace("data", "banner") + getLinkPath(context) + page;
    }

    /**
     * AMAZON maps to "amazon", SAMSUNG_STORE to "samsung", CHINA to "china", and any other market
     * to "android". For example, Amazon with language "en" gives "amazon/en/".
     */
    private static String getLinkPath(Context context) {
        String marketName = Constants.MARKET == Market.AMAZON
                ? "amazon"
                : Constants.MARKET == Market.SAMSUNG_STORE ? "samsung" : Constants.MARKET == Market.CHINA ? "china" : "android";
        return marketName + "/" + LocaleUtils.getLang(context) + "/";
    }

    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            // Since API 11 the default executor is serial, so the thread pool lets tasks run in
            // parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    public static void purchased(JournalInfo info, Context context) {
        purchased(info, context, false);
    }

    public static void purchased(JournalInfo info, Context context, boolean promo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag key is the id plus "_promo" or "_purchased". apply writes the preference
        // asynchronously.
        prefs.edit().putBoolean(info.id + (promo ? "_promo" : "_purchased"), true).apply();
        info.purchased = true;
        for (JournalInfo subInfo : info.journalsInfo) {
            subInfo.purchased = true;
            // Children are subscribed only when isSubscription is Boolean.TRUE; null or false
            // unsubscribes them.
            if (info.isSubscription == Boolean.TRUE) {
                subInfo.subscribed = true;
            } else {
                subInfo.subscribed = false;
            }
        }
    }
}
