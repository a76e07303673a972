/*
 * Maps the child elements of one point element onto a Point. Each child's text is read with
 * nextText and converted by target type: Long or Integer for ids and counts, Double for
 * coordinates, Boolean for has-audio, and the shared SimpleDateFormat for the two timestamps.
 * Unrecognised children go to the inherited skipSubTree. The parser must start on the point's
 * start tag and is left on its end tag when the loop exits.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.Point;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PointParser extends AbstractParser<Point> {
    /**
     * Expects a numeric offset after the seconds, for example T14:20:00+0100 for the time part.
     * One formatter serves every PointParser.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public Point parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        parser.require(XmlPullParser.START_TAG, null, null);

        Point point = new Point();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if ("created-at".equals(name)) {
                try {
                    // nextText is inside the try, so a failure while reading this element is
                    // swallowed along with a ParseException, and the field stays unset.
                    point.setCreatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("id".equals(name)) {
                point.setId(Long.valueOf(parser.nextText()));

            } else if ("lat".equals(name)) {
                String lat = parser.nextText();

                // Empty lat or lng text leaves the coordinate unset instead of letting
                // Double.valueOf throw. Position, by contrast, has no such check.
                if ((lat != null) && !"".equals(lat)) {
                    point.setLatitude(Double.valueOf(lat));
                }
            } else if ("lng".equals(name)) {
                String lng = parser.nextText();

                if ((lng != null) && !"".equals(lng)) {
                    point.setLongitude(Double.valueOf(lng));
                }
            } else if ("name".equals(name)) {
                point.setName(parser.nextText());

            } else if ("point-description".equals(name)) {
                point.setPointDescription(parser.nextText());

            } else if ("position".equals(name)) {
                point.setPosition(Integer.valueOf(parser.nextText()));

            } else if ("stop-number".equals(name)) {
                String stopNumber = parser.nextText();

                if ((stopNumber != null) && !"".equals(stopNumber)) {
                    point.setStopNumber(Integer.valueOf(stopNumber));
                }
            } else if ("tour-id".equals(name)) {
                point.setTourId(Long.valueOf(parser.nextText()));

            } else if ("updated-at".equals(name)) {
                try {
                    point.setUpdatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("custom-marker-id".equals(name)) {
                point.setCustomMarkerName(parser.nextText());

            } else if ("has-audio".equals(name)) {
                point.setHasAudio(Boolean.valueOf(parser.nextText()));

            } else if ("attachment-count".equals(name)) {
                point.setAttachmentCount(Integer.valueOf(parser.nextText()));

            } else {
                skipSubTree(parser);
            }
        }

        return(point);
    }
}
