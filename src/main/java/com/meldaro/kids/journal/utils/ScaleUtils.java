/*
 * Layout arithmetic for scaled content. It picks a target device profile from screen dimensions
 * and computes aspect-preserving sizes and offsets for drawing an image in a container. It also
 * sizes square grid cells and scales font sizes by screen height. Results come back in small
 * public-field holder classes.
 */
package com.meldaro.kids.journal.utils;

import com.meldaro.kids.journal.entity.enums.Device;
import com.meldaro.kids.journal.entity.enums.ElementAlign;

import java.util.List;

public class ScaleUtils {

    /**
     * Dimensions are first swapped so x is the longer side. An exact width and height match wins.
     * Otherwise, in list order, the first device larger than the screen in either dimension is
     * returned. If none is larger, the last device is used, and ANDROID_SMALL only when the list
     * is empty.
     */
    public static Device findBestDevice(int x, int y) {
        if (y > x) {
            int i = x;
            x = y;
            y = i;
        }
        List<Device> buildDevices = Device.getBuildDevices();
        for (Device device : buildDevices) {
            if (device.width == x && device.height == y) {
                return device;
            }
        }

        Device bestDevice = Device.ANDROID_SMALL;
        for (Device device : buildDevices) {
            bestDevice = device;
            if (device.width > x || device.height > y) {
                return bestDevice;
            }
        }
        return bestDevice;
    }

    public static ElementDrawDimensions calculateElementDrawDimensionsFit(int fileWidth, int fileHeight, int containerWidth, int containerHeight) {
        return calculateElementDrawDimensionsFit(ElementAlign.DEFAULT, fileWidth, fileHeight, containerWidth, containerHeight);
    }

    /**
     * Scales the file to lie wholly inside the container and centers it. Example: file 200x100
     * (ratio 2) in 300x300 gives width 300, height 150, offsetX 0, offsetY 75. The align value
     * then moves content only along the axis with leftover space.
     */
    public static ElementDrawDimensions calculateElementDrawDimensionsFit(ElementAlign align, int fileWidth, int fileHeight, int containerWidth, int containerHeight) {
        ElementDrawDimensions elementDrawDimensions = new ElementDrawDimensions();

        float relativeX = (float) fileWidth / fileHeight;

        if( (float) containerWidth / (float) containerHeight > relativeX ) {
            elementDrawDimensions.height = containerHeight;
            elementDrawDimensions.width = Math.round( ((float) containerHeight) * relativeX );
        } else {
            elementDrawDimensions.width = containerWidth;
            elementDrawDimensions.height = Math.round( ((float) containerWidth) / relativeX );
        }
        elementDrawDimensions.offsetX = Math.round( (float) (containerWidth - elementDrawDimensions.width) / 2 );
        elementDrawDimensions.offsetY = Math.round( (float) (containerHeight - elementDrawDimensions.height)  / 2 );

        // Full-width case: here TOP aligns give offsetY 0, and BOTTOM aligns give 150 in the
        // example above. Other aligns keep the centered offset.
        if(elementDrawDimensions.offsetX == 0) {
            if (align == ElementAlign.TOP_LEFT || align == ElementAlign.TOP || align == ElementAlign.TOP_RIGHT) {
                elementDrawDimensions.offsetY = 0;
            } else if (align == ElementAlign.BOTTOM_LEFT || align == ElementAlign.BOTTOM || align == ElementAlign.BOTTOM_RIGHT){
                elementDrawDimensions.offsetY = containerHeight - elementDrawDimensions.height;
            }
        } else if (elementDrawDimensions.offsetY == 0) {
            if (align == ElementAlign.TOP_LEFT || align == ElementAlign.LEFT || align == ElementAlign.BOTTOM_LEFT) {
                elementDrawDimensions.offsetX = 0;
            } else if (align == ElementAlign.TOP_RIGHT || align == ElementAlign.RIGHT || align == ElementAlign.BOTTOM_RIGHT) {
                elementDrawDimensions.offsetX = containerWidth - elementDrawDimensions.width;
            }
        }
        return elementDrawDimensions;
    }

    /**
     * Container dimensions come first here, unlike the Fit methods. The wider relative side is
     * matched to the container, so the whole file fits inside, centered. Offsets use integer
     * division, so 301 minus 150 gives 75, not 76.
     */
    public static ElementDrawDimensions calculateElementDrawDimensionsFill(int containerWidth, int containerHeight, int fileWidth, int fileHeight) {
        ElementDrawDimensions elementDrawDimensions = new ElementDrawDimensions();

        float relativeX = (float) fileWidth / fileHeight;

        if( relativeX > (float) containerWidth / (float) containerHeight ) {
            elementDrawDimensions.width = containerWidth;
            elementDrawDimensions.height = Math.round( ((float) containerWidth) / relativeX );
            elementDrawDimensions.offsetX = 0;
            elementDrawDimensions.offsetY = (containerHeight - elementDrawDimensions.height) / 2;
        } else {
            elementDrawDimensions.height = containerHeight;
            elementDrawDimensions.width = Math.round( ((float) containerHeight) * relativeX );
            elementDrawDimensions.offsetY = 0;
            elementDrawDimensions.offsetX = (containerWidth - elementDrawDimensions.width) / 2;
        }

        return elementDrawDimensions;
    }


    /**
     * Pixel size of the drawn content plus its top-left offset within the container.
     */
    public static class ElementDrawDimensions {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
    }

    /**
     * Cells are square, sized by the tighter axis, and the spare space on the other axis is split
     * evenly. Example: 1000x600 with 4x3 cells gives scaleX 250 and scaleY 200, so size 200,
     * paddingX (1000-800)/2 = 100 and paddingY 0.
     */
    public static FindAPairDimensions calculateFindAPairDimensions(int viewWidth, int viewHeight, int cellsInX, int cellsInY) {
        FindAPairDimensions result = new FindAPairDimensions();

        float scaleX = (float) viewWidth / cellsInX;
        float scaleY = (float) viewHeight / cellsInY;
        if (scaleY <= scaleX) {
            result.size = scaleY;
            result.paddingX = (viewWidth - result.size * cellsInX) / 2f;
            result.paddingY = 0f;
        } else {
            result.size = scaleX;
            result.paddingX = 0f;
            result.paddingY = (viewHeight - result.size * cellsInY) / 2f;
        }

        return result;
    }

    /**
     * Cell side length plus the margin before the first cell on each axis.
     */
    public static class FindAPairDimensions {
        public float size;
        public float paddingX;
        public float paddingY;
    }

    /**
     * Shrinks the font by 170/height. Height 850 with 20 dp gives 0.8 × 20 = 16. A height under
     * 170 yields a negative size, and a null fontSizeInDp throws on unboxing.
     */
    public static float calculateFontSize(int height, Integer fontSizeInDp) {
        return (1f - 170f / height) * fontSizeInDp;
    }

    /**
     * Matches the screen against win8Devices in either orientation and takes the first hit.
     * WINDOWS_8 is the default when none matches.
     */
    public static Device getDeviceForScreenSize(final EntityUtils.Size screenSize) {
        Device bestDevice = null;
        for (Device device : Device.win8Devices) {
            if ((device.width == screenSize.width && device.height == screenSize.height)
                || (device.height == screenSize.width && device.width == screenSize.height)) {
                bestDevice = device;
                break;
            }
        }

        if (bestDevice == null) bestDevice = Device.WINDOWS_8;

        return bestDevice;
    }
}
