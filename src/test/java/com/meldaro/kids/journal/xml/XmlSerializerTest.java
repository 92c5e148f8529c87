/*
 * Robolectric tests of XmlSerializer covering three cases: a full journal saved, read back and
 * written again; a catalog and scheme loaded from one zip built during the test; and null results
 * for damaged input. Helpers build sample text, one value for each property type, journalInfo XML,
 * and plain or zip files inside a TemporaryFolder that JUnit clears after each test. openHandles
 * reads /proc/self/fd to check that the loaders closed the zip, so those assertions need Linux.
 */
package com.meldaro.kids.journal.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldaro.kids.journal.entity.*;
import com.meldaro.kids.journal.entity.enums.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sample values for property types that hold one plain object. value() falls back to this map,
     * and a type that is not a key here yields null.
     */
    private static final Map<PropertyType, Object> SIMPLE = Map.of(PropertyType.ELEMENT, 2, PropertyType.INTEGER, 4,
            PropertyType.FLOAT, 0.5f, PropertyType.BOOLEAN, true, PropertyType.IMAGE_FILE, "shape.png");
    private final XmlSerializer serializer = new XmlSerializer();

    /** A page of every type with each of its properties set, saved, read and written again. */
    @Test
    public void journalWithEveryPageTypeAndPropertyKindRoundTrips() throws Exception {
        Journal journal = new Journal("j1");
        journal.name = "Journal";
        // One page per PageType, named after the type and numbered ordinal + 1. Each page gets two
        // elements and a value for every property its type declares, so every property kind is
        // written.
        for (PageType type : PageType.values()) {
            JournalPage page = new JournalPage(type.name(), type.ordinal() + 1);
            page.pageType = type;
            page.addTextAndSound(text("Page\nline two"));
            page.addElement(new PageElement("e1", 1));
            page.addElement(new PageElement("e2", 2));
            for (Property property : type.properties) {
                page.addProperty(property.propertyName, value(property.type));
            }
            journal.addPage(page);
        }
        // Element e1 of the first page also carries text, a click action and a frame animation, so
        // those nested parts are serialized too.
        PageElement element = journal.getPageAtPosition(0).getElementAtPosition(0);
        element.addTextAndSound(text("Element"));
        element.clickAction = new ElementClickAction();
        element.clickAction.goToPage = 3;
        element.clickAction.animation = AnimationType.PULSE;
        element.frameAnimation = new FrameAnimation();
        element.frameAnimation.baseImage = "run.png";
        element.frameAnimation.repeat = true;
        element.frameAnimation.start = AnimationStart.ON_CLICK;

        File file = new File(tmp.getRoot(), "journal.xml");
        serializer.saveFile(journal, file.getPath());
        String xml = serializer.serializeToString(journal);
        // The file is read back and serialized again, and the result must equal the string built
        // from memory, so any value lost or changed in saving or loading breaks the test.
        assertEquals(xml, serializer.serializeToString(serializer.getJournalFromFile(file.getPath())));
        // What is written and written again alike was read back.
        for (String value : new String[] {"Page\nline two", "lang=\"EN\"", "sound=\"s.mp3\"",
                "goToPage=\"3\"", "PULSE", "run.png", "repeat=\"true\"", "ON_CLICK", "first=\"1\" second=\"2\"",
                "targetImage=\"t.png\"", "playSound=\"d.mp3\"", "<integer>3</integer>", "java.lang.Integer\">2<",
                "java.lang.Float\">0.5<", "java.lang.Boolean\">true<", "shape.png"}) {
            // The fragment doubles as the failure message, so a missing value is named in the
            // report.
            assertTrue(value, xml.contains(value));
        }
    }

    /** The catalog screen reads catalog.xml and scheme.xml from one zip and joins them by id. */
    @Test
    public void catalogAndSchemeLoadFromZip() throws Exception {
        // The zip holds two entries. Info j1 has a tag and j2 has none. Category c1 lists j2 at
        // position 1 and j1 at position 2. The pack entry in subsAndPacks lists j1.
        String path = zip("catalog.xml", "<catalog version=\"2.5\"><infos>" + info("j1", "<tags><string>t</string></tags>")
                        + info("j2", "") + "</infos></catalog>",
                "scheme.xml", "<scheme><categories><category id=\"c1\" title=\"Tales\"><journals><id value=\"j2\" "
                        + "position=\"1\"/><id value=\"j1\" position=\"2\"/></journals></category></categories>"
                        + "<subsAndPacks>" + info("pack", "<ids><id value=\"j1\"/></ids>") + "</subsAndPacks></scheme>");

        // Both loaders are given the same zip path, and each one picks its own entry.
        Catalog catalog = serializer.getCatalogFromFile(path);
        Scheme scheme = serializer.getSchemeFromFile(path);

        assertEquals(2.5f, catalog.version, 0f);
        assertEquals("1.99", catalog.getInfoById("j2").price);
        assertEquals("[t]", catalog.getInfoById("j1").tags.toString());
        // The expected text follows the positions given in scheme.xml, printed as position and id.
        assertEquals("[1. j2, 2. j1]", scheme.findCategoryById("c1").getJournalsIds().toString());
        assertTrue(scheme.hasSubscription("pack"));
        assertEquals("j1", scheme.findInfoById("pack").getIds().get(0).value);
        assertEquals(2.5f, serializer.getPromoCatalogFromFile(path).version, 0f);
        // Each of the three loads above opened the zip, and none of them may leave it open.
        assertEquals(0, openHandles(path));
    }

    /** How many of this process's open files are the given one (Linux). */
    private static long openHandles(String path) throws Exception {
        // /proc fd links resolve to real paths, so the temp path is made canonical before the
        // comparison.
        String file = new File(path).getCanonicalPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // Each fd entry is a link to an open file. An entry that cannot be read, for example
            // one closed during the listing, counts as no match.
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(file);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /** A damaged catalog file loads as null, which shows the catalog error screen. */
    @Test
    public void damagedCatalogFilesGiveNull() throws Exception {
        // The zip has no scheme.xml, so the catalog still loads but the scheme is null, and even
        // after that failure the zip must be closed.
        String noScheme = zip("catalog.xml", "<catalog><infos/></catalog>");
        assertNotNull(serializer.getCatalogFromFile(noScheme));
        assertNull(serializer.getSchemeFromFile(noScheme));
        assertEquals(0, openHandles(noScheme));
        // A plain XML file that is not a zip gives a null catalog.
        assertNull(serializer.getCatalogFromFile(file("broken.zip", "<catalog><infos/></catalog>")));
    }

    /**
     * Every text uses English and s.mp3, which are fragments the round-trip test expects.
     */
    private static PageTextAndSound text(String text) {
        PageTextAndSound textAndSound = new PageTextAndSound();
        textAndSound.lang = Language.EN;
        textAndSound.text = text;
        textAndSound.sound = "s.mp3";
        return textAndSound;
    }

    /**
     * SEVERAL_ELEMENTS gets a list holding 3, which yields the expected integer 3. The two pair
     * types get a one-pair list (1, 2), where DRAG_PAIR uses a DragPair with its own image and
     * sound. Every other type comes from SIMPLE.
     */
    private static Object value(PropertyType type) {
        if (type == PropertyType.SEVERAL_ELEMENTS) {
            ElementsList list = new ElementsList();
            list.add(3);
            return list;
        } else if (type != PropertyType.ELEMENTS_PAIR && type != PropertyType.DRAG_PAIR) {
            return SIMPLE.get(type);
        }
        DragPair drag = new DragPair();
        drag.targetImage = "t.png";
        drag.playSound = "d.mp3";
        ElementsPair pair = type == PropertyType.DRAG_PAIR ? drag : new ElementsPair();
        pair.first = 1;
        pair.second = 2;
        ElementsPairsList pairs = new ElementsPairsList();
        pairs.addPair(pair);
        return pairs;
    }

    /**
     * Builds journalInfo XML with fixed attributes, including the price 1.99 that the catalog test
     * checks, and places the given children inside the element.
     */
    private static String info(String id, String children) {
        return "<journalInfo id=\"" + id + "\" title=\"T\" shortDescription=\"s\" longDescription=\"l\" price=\"1.99\" "
                + "category=\"c\" version=\"1.5\" numberOfPreviews=\"3\">" + children + "</journalInfo>";
    }

    /**
     * Writes the text as UTF-8 and returns the file's path.
     */
    private String file(String name, String text) throws Exception {
        return Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8")).toString();
    }

    /**
     * Arguments alternate entry name and entry text, so an odd count throws at namesAndTexts[i +
     * 1]. The stream is closed before the path is returned, which finishes the archive.
     */
    private String zip(String... namesAndTexts) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return file.getPath();
    }
}
