package com.meldaro.kids.journal.entity.enums;

import com.meldaro.kids.journal.entity.Property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kind of a journal page, with the properties a page of that kind may carry. A property name is
 * its group, an underscore and the property: "findAPair_X_NUMBER". The group is the game it
 * belongs to, or commonProperties for properties that several games share.
 */
public enum PageType {
    /** Pictures, text and sound, no game. */
    INFO,
    FIND_A_PAIR(Common.COMPLETION_INDICATOR,
            new Property("findAPair_CARD_BACK", PropertyType.ELEMENT),
            new Property("findAPair_X_NUMBER", PropertyType.INTEGER),
            new Property("findAPair_Y_NUMBER", PropertyType.INTEGER),
            new Property("findAPair_PADDING", PropertyType.FLOAT)),
    SPOT_THE_DIFFERENCE(Common.COMPLETION_INDICATOR, Common.CORRECT_CLICK_IMAGE, Common.WRONG_CLICK_IMAGE,
            new Property("spotTheDifference_PAIRS", PropertyType.ELEMENTS_PAIR)),
    DRAG_N_DROP(Common.COMPLETION_INDICATOR,
            new Property("dragNDrop_PAIRS", PropertyType.DRAG_PAIR)),
    /** Select several elements: tap every correct element. */
    SHOW_ELEMENTS(Common.COMPLETION_INDICATOR, Common.CORRECT_CLICK_IMAGE, Common.WRONG_CLICK_IMAGE,
            new Property("selectSeveralElements_CORRECT_ANSWER", PropertyType.SEVERAL_ELEMENTS),
            new Property("selectSeveralElements_IGNORE_ANSWER", PropertyType.SEVERAL_ELEMENTS)),
    /** Fill the zone element; draw_SHAPE is the outline map the fill follows. */
    DRAW(Common.COMPLETION_INDICATOR,
            new Property("draw_SHAPE", PropertyType.IMAGE_FILE),
            new Property("draw_ZONE", PropertyType.ELEMENT)),
    SELECT_AND_ACT(Common.COMPLETION_INDICATOR,
            new Property("selectAndAct_PAIRS", PropertyType.ELEMENTS_PAIR)),
    CONNECT_THE_DOTS(Common.COMPLETION_INDICATOR,
            new Property("connectTheDots_IMAGE", PropertyType.ELEMENT),
            new Property("connectTheDots_LOCK_LAST", PropertyType.BOOLEAN),
            new Property("connectTheDots_HIDE_LINES", PropertyType.BOOLEAN));

    /**
     * The properties of this page type, in the order an editor lists them.
     */
    public final List<Property> properties;

    PageType(Property... properties) {
        this.properties = Collections.unmodifiableList(Arrays.asList(properties));
    }

    /**
     * Properties shared by several page types. A nested class, because enum constants cannot
     * refer to the enum's own static fields.
     */
    private static class Common {
        static final Property COMPLETION_INDICATOR = new Property("commonProperties_COMPLETION_INDICATOR", PropertyType.ELEMENT);
        static final Property CORRECT_CLICK_IMAGE = new Property("commonProperties_CORRECT_CLICK_IMAGE", PropertyType.IMAGE_FILE);
        static final Property WRONG_CLICK_IMAGE = new Property("commonProperties_WRONG_CLICK_IMAGE", PropertyType.IMAGE_FILE);
    }
}
