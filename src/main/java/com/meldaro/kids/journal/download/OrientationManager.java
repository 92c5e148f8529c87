/*
 * Keeps the requested orientation from construction so that restoreOrientation can put it back
 * after fixOrientation has pinned the screen.
 */
package com.meldaro.kids.journal.download;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/*
    Locks the activity to its current orientation and restores the original requested orientation.
 */

public class OrientationManager {

    private Activity activity;
    private int originalOrientation;

    public OrientationManager(Activity activity) {
        this.activity = activity;
        // Read only once, so restoring returns to this value and not to one set later by other
        // code.
        this.originalOrientation = activity.getRequestedOrientation();
    }

    public void restoreOrientation() {
        activity.setRequestedOrientation(originalOrientation);
    }

    /**
     * Maps the current configuration to a requested orientation: landscape allows either landscape
     * side through the sensor, portrait pins normal portrait, and any other value leaves it
     * unspecified.
     */
    public void fixOrientation() {
        int configOrientation = activity.getResources().getConfiguration().orientation;
        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
