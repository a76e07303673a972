/*
 * Reads one page element from an XmlPullParser into an AppPage by walking its direct children and
 * calling the matching setter for each known child name. Numbers go through Long.valueOf or
 * Integer.valueOf, the flag goes through Boolean.valueOf, and the two timestamps go through a
 * shared SimpleDateFormat. Children that match no name are handed to the inherited skipSubTree.
 * The method must be entered while the parser sits on the page's start tag, and it returns once
 * nextTag reaches that element's end tag.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.AppPage;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppPageParser extends AbstractParser<AppPage> {
    /**
     * One formatter is shared by every AppPageParser instance. The pattern needs a numeric offset
     * such as +0100 after the seconds, so a timestamp without one fails to parse and the field
     * stays unset.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public AppPage parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        parser.require(XmlPullParser.START_TAG, null, null);

        AppPage appPage = new AppPage();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if ("app-id".equals(name)) {
                appPage.setAppId(Long.valueOf(parser.nextText()));

            } else if ("body".equals(name)) {
                appPage.setBody(parser.nextText());

            } else if ("created-at".equals(name)) {
                try {
                    appPage.setCreatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }

            } else if ("id".equals(name)) {
                appPage.setId(Long.valueOf(parser.nextText()));

            } else if ("position".equals(name)) {
                String position = parser.nextText();

                if ((position != null) && !"".equals(position)) {
                    appPage.setPosition(Integer.valueOf(position));
                }

            } else if ("special".equals(name)) {
                appPage.setSpecial(Boolean.valueOf(parser.nextText()));

            } else if ("title".equals(name)) {
                appPage.setTitle(parser.nextText());

            } else if ("updated-at".equals(name)) {
                try {
                    appPage.setUpdatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else {
                skipSubTree(parser);
            }
        }

        return(appPage);
    }
}
