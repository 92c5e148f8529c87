/*
 * Catalog is the XML-mapped root of the journal list: Simple XML fills its infos, version, title
 * and position, and the same object serves as a node of the UI tree, exposing its infos as
 * children. Infos carry 1-based positions. moveInfo and removeInfo delegate to
 * IPositionable.TreeUtils, which rewrites those position numbers without reordering the list, so
 * the order shown depends on later sorting by position. createCopy and copyFrom build a deep copy
 * whose infos are copied one by one and then sorted. getFakeCatalog supplies six sample entries
 * with positions 1 to 6.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets XML elements and attributes that have no matching field pass without error.
 */
@Root(strict = false)
public class Catalog implements Comparable<Catalog>, IJournalTreeComponent {
    @ElementList
    public List<JournalInfo> infos = new ArrayList<JournalInfo>();
    /**
     * Optional attribute; it stays 0 when the XML has none.
     */
    @Attribute(required = false)
    public float version = 0;
    @Attribute(required = false)
    public String title;
    /**
     * Boxed so the attribute can be missing from the XML, in which case it stays null and toString
     * prints "null. " before the title.
     */
    @Attribute(required = false)
    public Integer position;

    public Catalog(String title) {
        this.title = title;
    }

    /**
     * The no-argument form is used by createCopy and for new catalogs, and starts with a fixed
     * default title that copyFrom later overwrites.
     */
    public Catalog() {
        this("Новый");
    }

    public void addInfo(JournalInfo info) {
        this.infos.add(info);
    }

    public List<JournalInfo> getInfos() {
        return this.infos;
    }

    /**
     * Linear scan that returns the first info whose id equals the argument, or null when none
     * matches.
     */
    public JournalInfo getInfoById(String id) {
        for (JournalInfo info : this.infos) {
            if (info.id.equals(id))
                return info;
        }
        return null;
    }

    /**
     * Builds six JournalInfo samples with ids "0001" to "0006" and positions 1 to 6, all in the
     * same category. Only the first entry sets numberOfPreviews, and only the first two get tags.
     */
    public static Catalog getFakeCatalog() {
        Catalog catalog = new Catalog();

        JournalInfo info1 = new JournalInfo();
        info1.position = 1;
        info1.id = "0001";
        info1.title = "Весна";
        info1.numberOfPreviews = 4;
        info1.shortDescription = "Ж";
        info1.longDescription = "Дада, это именно журнал про весну и ручейки, с довольно длинным описанием чтобы всех запутать и ввести в заблуждение. Но не стоит этому верить!! Просто проигнорируйсте, забудьте. Хахахаха";
        info1.price = "0";
        info1.addTags("Журнал", "Образование");
        info1.category = "Журналы";
        catalog.addInfo(info1);

        JournalInfo info2 = new JournalInfo();
        info2.position = 2;
        info2.id = "0002";
        info2.title = "Учим цвета";
        info2.shortDescription = "Образовательный журнальчик для детей по изучению цветов";
        info2.longDescription = "'Colors for Kids' app will help your children to quickly learn colors and their tints. With the help of developing games they will learn colors of different objects and all colors of the rainbow. Your kid can also mix colors and get new ones. After installing the key new features will be unlocked: colors mixing, sounds, color names and additional developing games.";
        info2.price = "1";
        info2.addTags("Цвета", "Учим");
        info2.category = "Журналы";
        catalog.addInfo(info2);

        JournalInfo info3 = new JournalInfo();
        info3.position = 3;
        info3.id = "0003";
        info3.title = "Учим формы и фигуры для детей";
        info3.shortDescription = "Образовательный журнал учим Формы фоооормы и чтобы подлиннее описание было! надо проверить 1231231 dlskfj lsdkjfa;lkjasdf ads fas";
        info3.longDescription = "Using the 'Learn Forms and Shapes for Kids' your children quickly learn the basic shape of objects. This is the key to open the full functional application 'Learn Forms and Shapes for Kids' Educational games can help you quickly learn the forms of objects, and have fun. The full version contains audio pronunciation of the names of forms, as well as additional educational games. You can study in English, German or Russian. This can be changed in 'Settings'.";
        info3.price = "0";
        info3.category = "Журналы";
        catalog.addInfo(info3);

        JournalInfo info4 = new JournalInfo();
        info4.position = 4;
        info4.id = "0004";
        info4.title = "Математика";
        info4.shortDescription = "Матема";
        info4.longDescription = "The key to the application 'Mathematics and the figures for the kids,' which opens a full functional application. This application will help your child quickly and easily learn how to count to 10. Application:";
        info4.price = "1";
        info4.category = "Журналы";
        catalog.addInfo(info4);

        JournalInfo info5 = new JournalInfo();
        info5.position = 5;
        info5.id = "0005";
        info5.title = "Азбука и вообще очень-очень длинное тестовое название сказки";
        info5.shortDescription = "Learn Russian Alhpabet with your kids";
        info5.longDescription = "Learn Russian Alhpabet with your kids. Colourful pictures, big images. Shake the phone to get random letter. Pronunciation of the letters and sounds helps children faster and easier to remember the alphabet. For children from 2 to 7 years. The application adapted to run on small screen size mobile phones, and on the Tablets.";
        info5.price = "1";
        info5.category = "Журналы";
        catalog.addInfo(info5);

        JournalInfo info6 = new JournalInfo();
        info6.position = 6;
        info6.id = "0006";
        info6.title = "Мультфильмы";
        info6.shortDescription = "Learn Russian Alhpabet with your kids";
        info6.longDescription = "Learn Russian Alhpabet with your kids. Colourful pictures, big images. Shake the phone to get random letter. Pronunciation of the letters and sounds helps children faster and easier to remember the alphabet. For children from 2 to 7 years. The application adapted to run on small screen size mobile phones, and on the Tablets.";
        info6.price = "1";
        info6.category = "Журналы";
        catalog.addInfo(info6);

        return catalog;
    }

    /**
     * The catalog's children are its infos in list order, so an index here is a list index, not a
     * position.
     */
    @Override
    public int getChildCount() {
        return this.infos.size();
    }

    /**
     * Returns -1 for an object that is not in infos, as List.indexOf does.
     */
    @Override
    public int getIndexOfChild(Object o) {
        return this.infos.indexOf(o);
    }

    @Override
    public Object getChild(int i) {
        return this.infos.get(i);
    }

    /**
     * Label built from position and title, such as "3. " followed by the title.
     */
    @Override
    public String toString() {
        return this.position + ". "+this.title;
    }

    /**
     * Orders catalogs by ascending position.
     */
    @Override
    public int compareTo(Catalog catalog) {
        return ((Integer)this.position).compareTo(catalog.position);
    }

    /**
     * The position argument is a relative offset, not a target slot. The call returns false and
     * changes nothing when the offset is 0 or would land outside the list.
     */
    public boolean moveInfo(JournalInfo info, int position) {
        return IPositionable.TreeUtils.moveElementInCollection(infos, info, position);
    }

    /**
     * Removes the info and closes the gap by decrementing every later position by one.
     */
    public void removeInfo(JournalInfo info) {
        IPositionable.TreeUtils.removeAndUpdatePositions(infos, info);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Deep copy: a fresh catalog is filled by copyFrom, so its infos are new objects rather than
     * shared ones.
     */
    @Override
    public IJournalComponent createCopy() {
        Catalog copy = new Catalog();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void setName(String name) {
        this.title = name;
    }

    @Override
    public String getName() {
        return this.title;
    }

    /**
     * Copies title, position, version and a copy of each source info, then sorts the infos by
     * their natural order. Infos are appended to those already present here, so the result is an
     * exact copy only on an empty catalog, such as the one createCopy makes.
     */
    @Override
    public void copyFrom(IJournalComponent source) {
        // Any other component type is rejected with an IllegalArgumentException that names the
        // class received.
        if (!(source instanceof Catalog))
            throw new IllegalArgumentException("Got "+source.getClass()+", expected Catalog");

        Catalog sourceCatalog = (Catalog) source;
        this.title = sourceCatalog.title;
        for (JournalInfo journalInfo : sourceCatalog.infos) {
            this.infos.add((JournalInfo) journalInfo.createCopy());
        }
        Collections.sort(this.infos);
        this.position = sourceCatalog.position;
        this.title = sourceCatalog.title;
        this.version = sourceCatalog.version;
    }
}
