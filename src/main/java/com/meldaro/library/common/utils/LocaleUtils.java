package com.meldaro.library.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app language is a language code ("ru", "en", ...) stored under key_app_language in the
 * default shared preferences; the settings screen's language list writes it.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The stored app language. Before one is stored, the language of the default locale.
     */
    public static String getLang(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = prefs.getString(context.getString(R.string.key_app_language), null);
        return lang != null ? lang : Locale.getDefault().getLanguage();
    }

    /**
     * Picks the language for a first run: the default locale's language when it is one of the
     * values of the given array, otherwise English, as the catalog names fall back to. Nothing is
     * stored or applied.
     */
    public static String initLocale(Context context, int languageValuesId) {
        String lang = Locale.getDefault().getLanguage();
        String[] values = context.getResources().getStringArray(languageValuesId);
        return Arrays.asList(values).contains(lang) ? lang : "en";
    }

    /**
     * Makes lang the default locale and the locale of the context's resources.
     */
    public static void setLocale(String lang, Context context) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Returns a context whose resources use the stored app language, for attachBaseContext.
     */
    public static Context updateBaseContextLocale(Context base) {
        Locale locale = new Locale(getLang(base));
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
