/*
 * Sets up process-wide state when the app starts and again on each configuration change. It
 * enables analytics and the first-launch funnel, records the files directory in FileUtils, sets
 * the content server addresses in Config.Links, picks the device profile in the static DEVICE
 * field, and applies the app language. The server addresses depend on the store checks in
 * AppUtils, and a store-specific build that is not a journal build stops startup with an
 * exception. The language is saved once in the default shared preferences and is read back from
 * there each time.
 */
package com.meldaro.kids.journal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.analytics.firstlaunch.FirstLaunchFunnel;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.enums.Device;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.ScaleUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.File;

public class JournalApplication extends Application {

    /**
     * Set by setConfig from the current screen size. It stays null until onCreate reaches
     * setConfig, and it is replaced on every configuration change.
     */
    public static Device DEVICE;

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.updateEnabled(this, AppUtils.isLoggingEnabled(this));
        FirstLaunchFunnel.init(this);

        // App-specific external storage is tried first. getExternalFilesDir returns null when
        // shared storage is unavailable, so internal storage is the fallback. Any exception is
        // ignored and leaves FileUtils.FILES_PATH unchanged.
        try {
            File files = getExternalFilesDir(null);
            if (files == null) {
                files = getFilesDir();
            }
            if (files != null) {
                FileUtils.FILES_PATH = files.getAbsolutePath();
            }

        } catch (Exception ignored) {
        }

        // In each store-specific branch the live and test addresses point at the same server. For
        // those stores, a build that is not a journal build throws here and the process fails at
        // startup. Other builds read both addresses from string resources.
        if (AppUtils.isChina()) {
            if (Build.IS_JOURNAL()) {
                Config.Links.setServerAddress("http://journalchina.example/data/");
                Config.Links.setTestServerAddress("http://journalchina.example/data/");
            } else {
                throw new IllegalStateException("China only supports Journals!!");
            }
        }else if (AppUtils.isAmazon()) {
            if (Build.IS_JOURNAL()) {
                Config.Links.setServerAddress("http://journalamazon.example/data/");
                Config.Links.setTestServerAddress("http://journalamazon.example/data/");
            } else {
                throw new IllegalStateException("Amazon only supports Journals!!");
            }
        } else {
            String testServerAddress = getString(R.string.test_server_address);
            Config.Links.setServerAddress(getString(R.string.server_address));
            Config.Links.setTestServerAddress(testServerAddress);
        }
        setConfig();
        setLocale(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Run again because rotation or resizing changes the screen size that DEVICE is chosen
        // from, and the stored language is applied again to the application context.
        setConfig();
        setLocale(this);
    }

    private void setConfig() {
        Point size = UIUtils.getSize(this);
        DEVICE = ScaleUtils.findBestDevice(size.x, size.y);
    }

    /**
     * A language is written only when no value exists under key_app_language.
     * LocaleUtils.initLocale chooses it from the language_values array. Later calls keep the
     * stored choice and only apply it. The application context is used whenever one exists.
     */
    private static void setLocale(Context context) {
        Context appCtx = (context.getApplicationContext() != null) ? context.getApplicationContext()
                : context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        if (!prefs.contains(appCtx.getString(R.string.key_app_language))) {
            String lang = LocaleUtils.initLocale(appCtx, R.array.language_values);
            prefs.edit().putString(appCtx.getString(R.string.key_app_language), lang).apply();
        }
        LocaleUtils.setLocale(LocaleUtils.getLang(appCtx), appCtx);
    }
}
