/*
 * Downloads an XML document from a URL and turns each banner element under a root banners element
 * into a Banner with its data, img and type attributes. Any failure while opening the URL or
 * parsing is printed and yields an empty list, so createListFromXML never returns null. It blocks
 * on the network, so callers run it off the main thread.
 */
package com.meldaro.kids.journal.catalog.main.banner;

import android.util.Xml;

import com.meldaro.kids.journal.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object that represents banner to show in catalog.
 * It is created from banner.xml file.
 */
public class Banner {

    public BannerType type;
    public String data;
    public String image;

    public static List<Banner> createListFromXML(String url) {
        InputStream inputStream = null;
        List<Banner> banners = null;
        try {
            URL xmlUrl = new URL(url);
            inputStream = xmlUrl.openStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            parser.nextTag();
            banners = parse(parser);
        } catch (Exception exception) {
            exception.printStackTrace();
            banners = new ArrayList<Banner>();
        } finally {
            FileUtils.close(inputStream);
        }
        return banners;
    }

    private static List<Banner> parse(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        List<Banner> banners = new ArrayList<Banner>();
        // If the first tag is not banners, require throws and the caller returns an empty list.
        parser.require(XmlPullParser.START_TAG, null, "banners");
        // Each banner element must be empty: after its attributes are read, the extra next steps
        // over its own end tag, so the next END_TAG the loop sees is the closing banners tag. Text
        // between elements has a null name and is skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("banner".equals(parser.getName())) {
                banners.add(fromParser(parser));
                parser.next();
            }
        }
        return banners;
    }

    private static Banner fromParser(XmlPullParser parser) {
        Banner banner = new Banner();
        banner.data = parser.getAttributeValue(null, "data");
        banner.image = parser.getAttributeValue(null, "img");
        banner.type = BannerType.from(parser.getAttributeValue(null, "type"));
        return banner;
    }

    public static enum BannerType {
        LINK,
        JOURNAL,
        CATEGORY;

        /**
         * Compares case-insensitively with the constant names, so "link" and "LINK" both give
         * LINK; a missing or unknown value gives null.
         */
        public static BannerType from(String str) {
            if (BannerType.LINK.toString().equalsIgnoreCase(str)) {
                return BannerType.LINK;
            }
            if (BannerType.JOURNAL.toString().equalsIgnoreCase(str)) {
                return BannerType.JOURNAL;
            }
            if (BannerType.CATEGORY.toString().equalsIgnoreCase(str)) {
                return BannerType.CATEGORY;
            }
            return null;
        }
    }
}
