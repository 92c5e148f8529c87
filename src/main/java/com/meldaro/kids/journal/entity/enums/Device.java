package com.meldaro.kids.journal.entity.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Screen profiles that journal images are prepared for, in landscape (width >= height). A journal
 * has one images_WxH.zip per Android profile; the Windows 8 profiles serve the Windows app.
 */
public enum Device {
    ANDROID_SMALL(480, 320),
    ANDROID_MEDIUM(800, 480),
    ANDROID_LARGE(1280, 800),
    ANDROID_XLARGE(1920, 1200),
    WINDOWS_8(1366, 768),
    WINDOWS_8_HD(1920, 1080);

    /**
     * Windows 8 profiles, matched against a screen size in either orientation.
     */
    public static final List<Device> win8Devices = Collections.unmodifiableList(Arrays.asList(WINDOWS_8, WINDOWS_8_HD));

    private static final List<Device> buildDevices = Collections.unmodifiableList(
            Arrays.asList(ANDROID_SMALL, ANDROID_MEDIUM, ANDROID_LARGE, ANDROID_XLARGE));

    public final int width;
    public final int height;

    Device(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The profiles images are built for on Android, from the smallest to the largest.
     */
    public static List<Device> getBuildDevices() {
        return buildDevices;
    }
}
