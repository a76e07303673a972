/*
 * Converts one tour element into a Tour by looping over its child elements and routing each by tag
 * name to a setter. The text is first converted with the wrapper valueOf method that matches the
 * field type. Three timestamps share one static SimpleDateFormat and are skipped silently when
 * unparseable. Rating and parent-version-id accept empty text, while the other numeric fields
 * require valid numbers. Unknown children go to the inherited skipSubTree, and the method returns
 * when the tour's own end tag is reached.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.Tour;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TourParser extends AbstractParser<Tour> {
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public Tour parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        // Fails with XmlPullParserException unless the current event is a start tag; the tag name
        // itself is not checked.
        parser.require(XmlPullParser.START_TAG, null, null);

        Tour tour = new Tour();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if ("created-at".equals(name)) {
                try {
                    tour.setCreatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("id".equals(name)) {
                tour.setId(Long.valueOf(parser.nextText()));

            } else if ("length".equals(name)) {
                // Length is kept as raw text, unlike the numeric fields below.
                tour.setLength(parser.nextText());

            } else if ("location-description".equals(name)) {
                tour.setLocationDescription(parser.nextText());

            } else if ("rating".equals(name)) {
                String rating = parser.nextText();

                // An empty rating element leaves the rating unset. Text such as 4.5 becomes 4.5f,
                // while non-numeric text throws NumberFormatException.
                if ((rating != null) && !"".equals(rating)) {
                    tour.setRating(Float.valueOf(rating));
                }
            } else if ("account-id".equals(name)) {
                tour.setAccountId(Long.valueOf(parser.nextText()));

            } else if ("ready-for-device".equals(name)) {
                tour.setReadyForDevice(Boolean.valueOf(parser.nextText()));

            } else if ("parent-version-id".equals(name)) {
                String parentVersionId = parser.nextText();

                // Empty parent-version-id text leaves the field unset rather than failing in
                // Long.valueOf.
                if ((parentVersionId != null) && !"".equals(parentVersionId)) {
                    tour.setParentVersionId(Long.valueOf(parentVersionId));
                }
            } else if ("state".equals(name)) {
                tour.setState(parser.nextText());

            } else if ("summary".equals(name)) {
                tour.setSummary(parser.nextText());

            } else if ("tour-type".equals(name)) {
                tour.setTourType(parser.nextText());

            } else if ("latitude".equals(name)) {
                // Latitude and longitude have no empty-text check, so a blank value throws
                // NumberFormatException out of parseInner.
                tour.setLatitude(Double.valueOf(parser.nextText()));

            } else if ("longitude".equals(name)) {
                tour.setLongitude(Double.valueOf(parser.nextText()));

            } else if ("name".equals(name)) {
                tour.setName(parser.nextText());

            } else if ("tour-description".equals(name)) {
                tour.setTourDescription(parser.nextText());

            } else if ("stop-count".equals(name)) {
                tour.setStopCount(Integer.valueOf(parser.nextText()));

            } else if ("version".equals(name)) {
                tour.setVersion(Integer.valueOf(parser.nextText()));

            } else if ("version-group-id".equals(name)) {
                tour.setVersionGroupId(Long.valueOf(parser.nextText()));

            } else if ("submitted-at".equals(name)) {
                try {
                    tour.setSubmittedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("updated-at".equals(name)) {
                try {
                    tour.setUpdatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("has-cover-image".equals(name)) {
                // Boolean.valueOf gives true only for true in any letter case; yes, 1 or empty
                // text all become false.
                tour.setHasCoverImage(Boolean.valueOf(parser.nextText()));

            } else if ("has-audio".equals(name)) {
                tour.setHasAudio(Boolean.valueOf(parser.nextText()));

            } else if ("point-count".equals(name)) {
                tour.setPointCount(Integer.valueOf(parser.nextText()));

            } else if ("zoom-min".equals(name)) {
                // Zoom bounds are stored as given; nothing here compares zoom-min with zoom-max.
                tour.setZoomMin(Integer.valueOf(parser.nextText()));

            } else if ("zoom-max".equals(name)) {
                tour.setZoomMax(Integer.valueOf(parser.nextText()));

            } else if ("map-type".equals(name)) {
                tour.setMapType(parser.nextText());

            } else {
                skipSubTree(parser);
            }
        }

        return(tour);
    }
}
