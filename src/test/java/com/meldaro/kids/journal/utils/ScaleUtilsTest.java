/*
 * Checks ScaleUtils' choice of device and its fit and fill sizing, with each result written as
 * width x height + offsetX + offsetY.
 */
package com.meldaro.kids.journal.utils;

import static org.junit.Assert.assertEquals;

import com.meldaro.kids.journal.entity.enums.Device;
import com.meldaro.kids.journal.entity.enums.ElementAlign;

import org.junit.Test;

public class ScaleUtilsTest {

    @Test
    public void bestDeviceIsTheExactOneElseTheNextLargerElseTheLargest() {
        assertEquals(Device.ANDROID_MEDIUM, ScaleUtils.findBestDevice(480, 800));
        assertEquals(Device.ANDROID_LARGE, ScaleUtils.findBestDevice(1024, 800)); // wider is enough
        assertEquals(Device.ANDROID_XLARGE, ScaleUtils.findBestDevice(2560, 1600));
    }

    @Test
    public void fitKeepsTheAspectAndAlignsOnlyAlongTheSlack() {
        // In a 300 x 300 box a 400 x 200 file scales to 300 x 150, which leaves 150 of vertical
        // slack, and DEFAULT centres it at 75.
        assertEquals("300x150+0+75", fit(ElementAlign.DEFAULT, 400, 200));
        // TOP_RIGHT puts it at 0, and its right part changes nothing since there is no horizontal
        // slack.
        assertEquals("300x150+0+0", fit(ElementAlign.TOP_RIGHT, 400, 200));
        assertEquals("300x150+0+150", fit(ElementAlign.BOTTOM, 400, 200));
        // A 200 x 400 file leaves horizontal slack instead. TOP only aligns vertically, so the
        // file stays centred at 75.
        assertEquals("150x300+75+0", fit(ElementAlign.TOP, 200, 400));
        assertEquals("150x300+150+0", fit(ElementAlign.BOTTOM_RIGHT, 200, 400));
    }

    /** The page view passes its background image as container and itself as file: the result is the crop. */
    @Test
    public void fillGivesTheLargestCentredRegionOfTheFilesShape() {
        // For a 1000 x 500 box and a 400 x 300 file, the 4:3 region of full height 500 is 666.7
        // wide, given as 667, and its offset comes out as 166.
        assertEquals("667x500+166+0", text(ScaleUtils.calculateElementDrawDimensionsFill(1000, 500, 400, 300)));
        // A 4:1 file in 400 x 301 gives 400 x 100, and the offset (301 - 100) / 2 = 100.5 comes
        // out as 100.
        assertEquals("400x100+0+100", text(ScaleUtils.calculateElementDrawDimensionsFill(400, 301, 400, 100)));
    }

    private static String fit(ElementAlign align, int fileWidth, int fileHeight) {
        return text(ScaleUtils.calculateElementDrawDimensionsFit(align, fileWidth, fileHeight, 300, 300));
    }

    private static String text(ScaleUtils.ElementDrawDimensions d) {
        return d.width + "x" + d.height + "+" + d.offsetX + "+" + d.offsetY;
    }
}
