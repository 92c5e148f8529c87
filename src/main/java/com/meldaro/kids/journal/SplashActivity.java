/*
 * Shows a splash layout, then opens StructuredCatalogActivity after five seconds or when the user
 * taps, whichever comes first. Both routes post a message with what 3 to the handler, which
 * finishes this activity and starts the catalog. A launch from a push notification skips the
 * splash and goes straight to the catalog.
 */
package com.meldaro.kids.journal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.utils.AppUtils;

public class SplashActivity extends Activity {
    /**
     * Acts only on what 3. arg1 345 marks the delayed timeout message, so only the timeout logs
     * ACTION_SPLASH_FULL_TIMEOUT. The empty message posted on a tap has arg1 0 and logs nothing
     * more here.
     */
    private Handler handler = new Handler() {

        private boolean stopped = false;

        @Override
        public void dispatchMessage(Message msg) {

            if (msg.what == 3) {
                stopped = true;
                if (msg != null && msg.arg1 == 345) {
                    AppUtils.trackEvent(SplashActivity.this, Analytics.EVENT_CLICK,
                            Analytics.CATEGORY_SPLASH,
                            Analytics.ACTION_SPLASH_FULL_TIMEOUT);
                }
                finish();
                startActivity(new Intent(SplashActivity.this, StructuredCatalogActivity.class));
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Build.IS_DIBICAST()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // An intent whose extras set key_push_clicked to true logs a push click and leaves at
        // once. No layout is set and no timeout is scheduled in that case.
        Bundle extras = getIntent().getExtras();

        if (extras != null
                && extras.getBoolean(getString(R.string.key_push_clicked),
                        false)) {
            AppUtils.trackEvent(this, Analytics.EVENT_APPLICATION,
                    Analytics.CATEGORY_PUSH,
                    Analytics.ACTION_PUSH_CLICK);
            finish();
            startActivity(new Intent(this, StructuredCatalogActivity.class));
            return;
        }

        setContentView(R.layout.splash);

        findViewById(R.id.splash)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.trackEvent(SplashActivity.this,
                                        Analytics.EVENT_CLICK,
                                        Analytics.CATEGORY_SPLASH,
                                        Analytics.ACTION_SPLASH_SKIP);

                                // The pending timeout is removed before the immediate message is
                                // posted. This way the catalog is started once, and the
                                // five-second message cannot start it a second time.
                                handler.removeMessages(8);
                                handler.removeMessages(3);
                                handler.sendEmptyMessageDelayed(3, 0);
                            }
                        });

        // Fires after 5000 ms. arg1 345 tells the handler that this is the timeout and not a tap.
        Message splashMessage = new Message();
        splashMessage.what = 3;
        splashMessage.arg1 = 345;
        handler.sendMessageDelayed(splashMessage, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending messages so that a splash closed before the timeout does not open the
        // catalog later.
        handler.removeMessages(3);
        handler.removeMessages(8);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
