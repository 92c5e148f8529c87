/*
 * Handles dates as strings in the default locale's date-time format. getDate parses such a string;
 * if parsing fails, it stores the current time under the last-update key and returns the current
 * time. saveCurrentDate writes that key with commit, which blocks until the write is done.
 */
package com.meldaro.kids.journal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String getCurrentDate() {
        return SimpleDateFormat.getDateTimeInstance().format(new Date());
    }

    public static Date getDate(Context context, String dateString) {
        try {
            return SimpleDateFormat.getDateTimeInstance().parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            saveCurrentDate(context);
        }
        return new Date();
    }

    public static void saveCurrentDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(context.getString(R.string.key_last_update), DateUtils.getCurrentDate()).commit();
    }
}
