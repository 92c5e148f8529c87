/*
 * Base activity that wraps its base context with the stored app locale, so resources resolve in
 * the chosen language before onCreate runs. For the IS_DIBICAST build it locks the screen to
 * portrait. The static block turns on AppCompat vector drawables from resources once, when the
 * class loads.
 */
package com.meldaro.kids.journal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.meldaro.kids.journal.build.Build;
import com.meldaro.library.common.utils.LocaleUtils;

public class TrackableActionBarActivity extends AppCompatActivity {
    
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context ctx = LocaleUtils.updateBaseContextLocale(base);
        super.attachBaseContext(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.IS_DIBICAST()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
