/*
 * Collects every sound name and every image name, with a target size, that a Journal uses, and
 * provides file-name and lookup helpers. collectSoundsAndImages walks the phrases, then each
 * page's background, typed properties, music and texts, then each element's image, click action
 * and animation frames. Sounds go into a Set, so duplicates collapse. Images go through addImage,
 * which keeps one size per name; drag-pair target images are put into the map directly.
 */
package com.meldaro.kids.journal.utils;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.DragPair;
import com.meldaro.kids.journal.entity.ElementsPair;
import com.meldaro.kids.journal.entity.ElementsPairsList;
import com.meldaro.kids.journal.entity.Id;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.entity.Property;
import com.meldaro.kids.journal.entity.enums.BackgroundType;
import com.meldaro.kids.journal.entity.enums.Device;
import com.meldaro.kids.journal.entity.enums.PropertyType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityUtils {

    /**
     * Plain mutable width and height pair; toString is for logs.
     */
    public static class Size {

        public int width;
        public int height;


        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Width: " + width + ", Height: " + height;
        }
    }

    /**
     * Integer division by 4, so 1280x800 gives 320x200.
     */
    public static Size getPreviewSize(Device device) {
        return new Size(device.width / 4, device.height / 4);
    }

    public static String getPreviewTitle(int page) {
        return "preview_" + page + Config.FileNames.JPG_FILE;
    }

    /**
     * For example, a 1280x800 device gives "images_1280x800.zip".
     */
    public static String getImagesZipNameForDevice(Device device) {
        return "images_" + device.width + "x" + device.height + ".zip";
    }

    /**
     * Inserts the frame number before the last dot, padded to two digits under 10: ("fox.png", 3)
     * gives "fox_03.png" and 12 gives "fox_12.png". Without a dot no padding is applied, so
     * ("fox", 3) gives "fox_3".
     */
    public static String getAnimationFileName(String fileName, int frameNum) {
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return fileName + "_" + frameNum;
        }
        String num = frameNum < 10 ? "0" + frameNum : "" + frameNum;
        return fileName.substring(0, index) + "_" + num + fileName.substring(index);
    }

    /**
     * Returns the first page whose element list contains element, or null if none does.
     */
    public static JournalPage getPageForElement(Journal journal, PageElement element) {
        for (JournalPage page : journal.getPages()) {
            if (page.getElements().contains(element)) {
                return page;
            }
        }
        return null;
    }

    public static void collectSoundsAndImages(Journal journal, Set<String> sounds, Map<String, ImageSize> images) {
        for (String correctPhrase : journal.getCorrectPhrases()) {
            addSound(sounds, correctPhrase);
        }
        for (String wrongPhrase : journal.getWrongPhrases()) {
            addSound(sounds, wrongPhrase);
        }
        for (JournalPage page : journal.getPages()) {
            if (TextUtils.isNotEmpty(page.background)) {
                // Tiled backgrounds get a -1 by -1 size; others get the full page size, without
                // fit-inside.
                if (page.backgroundType == BackgroundType.TILE) {
                    addImage(images, page.background, new ImageSize(-1, -1, false));
                } else {
                    addImage(images, page.background, new ImageSize(Config.PageSize.WIDTH, Config.PageSize.HEIGHT, false));
                }
            }
            for (Property property : page.pageType.properties) {
                // A property with this name marks a page type that cannot be collected, so the
                // walk fails immediately.
                if (property.propertyName.equals("commonProperties_NOT_IMPLEMENTED")) {
                    throw new IllegalStateException("Page type " + page.pageType.toString() + " is not yet implemented");
                }
                if (property.type == PropertyType.IMAGE_FILE) {
                    Object propertyObj = page.getProperty(property.propertyName);
                    if (propertyObj != null) {
                        // The fill shape is sized to its drawing zone. draw_ZONE is 1-based, so
                        // zone 1 is the element at position 0, and a missing zone throws.
                        if (property.propertyName.equals("draw_SHAPE")) {
                            Integer zone = (Integer) page.getProperty("draw_ZONE");
                            if (zone == null) {
                                throw new IllegalArgumentException("Зона рисования не задана для страницы с заливкой. Номер страницы - " + page.position);
                            }
                            PageElement element = page.getElementAtPosition(zone - 1);
                            addImage(images, (String) propertyObj, new ImageSize(element.width, element.height, true));
                        } else {
                            // Other image properties are recorded with a null size.
                            addImage(images, (String) propertyObj, null);
                        }
                    }
                }
                if (property.type == PropertyType.SOUND_FILE) {
                    Object propertyObj = page.getProperty(property.propertyName);
                    if (propertyObj != null) {
                        sounds.add((String) propertyObj);
                    }
                }
                if (property.type == PropertyType.DRAG_PAIR) {
                    Object propertyObj = page.getProperty(property.propertyName);
                    if (propertyObj != null) {
                        // Each pair must be a DragPair. Its target image is sized to the element
                        // at second - 1 and written with put, overwriting any earlier size for
                        // that name instead of comparing.
                        for (ElementsPair pair : ((ElementsPairsList)propertyObj).getPairs()) {
                            DragPair dragPair = (DragPair) pair;
                            if (TextUtils.isNotEmpty(dragPair.targetImage)) {
                                PageElement element = page.getElementAtPosition(dragPair.second - 1);
                                images.put(dragPair.targetImage, new ImageSize(element.width, element.height, true));
                            }
                            addSound(sounds, dragPair.playSound);
                        }
                    }
                }
            }
            addSound(sounds, page.backgroundMusic);
            for (PageTextAndSound pageTextAndSound : page.getTextAndSounds()) {
                addSound(sounds, pageTextAndSound.sound);
            }
            for (PageElement element : page.getElements()) {
                // One fit-inside size, the element's own, is shared by its image, its click image
                // and its animation frames.
                ImageSize size = new ImageSize(element.width, element.height, true);
                if (TextUtils.isNotEmpty(element.image)) {
                    addImage(images, element.image, size);
                }
                for (PageTextAndSound pageTextAndSound : element.getTextAndSounds()) {
                    addSound(sounds, pageTextAndSound.sound);
                }
                if (element.clickAction != null) {
                    if (TextUtils.isNotEmpty(element.clickAction.newImage)) {
                        addImage(images, element.clickAction.newImage, size);
                    }
                    addSound(sounds, element.clickAction.sound);
                }
                if (element.frameAnimation != null) {
                    // Frames are numbered from 0, so three frames of "run.png" give run_00.png,
                    // run_01.png and run_02.png.
                    for (int i = 0; i < element.frameAnimation.numberOfFrames; i++) {
                        addImage(images, getAnimationFileName(element.frameAnimation.baseImage, i), size);
                    }
                }
            }
        }
    }

    /**
     * Free only when the price is exactly "0"; "0.00" or null does not count.
     */
    public static boolean isFree(JournalInfo journalInfo) {
        return "0".equals(journalInfo.price);
    }

    /**
     * Only names that TextUtils.isNotEmpty accepts are added.
     */
    private static void addSound(Set<String> sounds, String soundFromPage) {
        if (TextUtils.isNotEmpty(soundFromPage)) {
            sounds.add(soundFromPage);
        }
    }

    /**
     * A new size wins only if it is at least as large in both dimensions. An existing 100x200 is
     * kept against 150x150 and replaced by 100x250.
     */
    private static void addImage(Map<String, ImageSize> images, String name, ImageSize size) {
        if (images.containsKey(name)) {
            ImageSize prevSize = images.get(name);
            // a null size replaces or is replaced by any other size
            if (prevSize == null || size == null
                    || prevSize.height <= size.height && prevSize.width <= size.width) {
                images.put(name, size);
            }
        } else {
            images.put(name, size);
        }
    }

    /**
     * Matches on Id.value with equals and stops at the first hit.
     */
    public static boolean listContainsId(List<Id> list, String id) {
        for (Id existedId : list) {
            if (existedId.value.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans for an equal id and adds the entry only when none matches, so the list stays free of
     * duplicate ids.
     */
    public static void addIfNotExists(List<JournalInfo> list, JournalInfo journalInfo) {
        for (JournalInfo journalInfo1 : list) {
            if (journalInfo1.id.equals(journalInfo.id)) {
                return;
            }
        }
        list.add(journalInfo);
    }

    /**
     * Target size for an image: element dimensions with fitInside set, page size without it, or -1
     * by -1 for tiled backgrounds.
     */
    public static class ImageSize {
        public final float width;
        public final float height;
        public final boolean fitInside;

        public ImageSize(float width, float height, boolean fitInside) {
            this.width = width;
            this.height = height;
            this.fitInside = fitInside;
        }
    }
}
