package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.Language;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Text of a page or element in one language, with the sound file that reads it. The text is the
 * element's content, so line breaks survive the XML, where an attribute would lose them.
 */
@Root(strict = false)
public class PageTextAndSound implements ICopyable<PageTextAndSound> {
    @Attribute
    public Language lang;
    @Text(required = false)
    public String text;
    @Attribute(required = false)
    public String sound;

    public String getText() {
        return text;
    }

    @Override
    public PageTextAndSound createCopy() {
        PageTextAndSound copy = new PageTextAndSound();
        copy.lang = lang;
        copy.text = text;
        copy.sound = sound;
        return copy;
    }
}
