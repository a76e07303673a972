/*
 * Reads a Polyline's id, tour id and coordinate text from one element's children. The coordinate
 * text is stored as is, with no parsing here.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.Polyline;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PolylineParser extends AbstractParser<Polyline> {
    @Override
    public Polyline parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        parser.require(XmlPullParser.START_TAG, null, null);

        Polyline polyline = new Polyline();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Each recognised child is read with nextText, which leaves the parser on that child's
            // end tag, so the next nextTag moves on.
            String name = parser.getName();

            if ("id".equals(name)) {
                polyline.setId(Long.valueOf(parser.nextText()));

            } else if ("tour-id".equals(name)) {
                polyline.setTourId(Long.valueOf(parser.nextText()));

            } else if ("coord-json".equals(name)) {
                polyline.setCoordJSON(parser.nextText());

            } else {
                skipSubTree(parser);
            }
        }

        return(polyline);
    }
}
