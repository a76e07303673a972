/*
 * Builds an App from the children of one app element read through an XmlPullParser. The loop
 * dispatches on each child's tag name. It converts the text with Long.valueOf or Boolean.valueOf
 * where the field is numeric or a flag, and passes other text straight to the setter. The three
 * timestamps use a class-wide SimpleDateFormat. Children can come in any order, a repeated child
 * calls its setter again, and the loop stops at the end tag of the element it started on.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.App;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppParser extends AbstractParser<App> {
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public App parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        // This throws XmlPullParserException unless the parser is on a start tag, so callers must
        // position it on the app element first.
        parser.require(XmlPullParser.START_TAG, null, null);

        App app = new App();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if ("id".equals(name)) {
                // An empty id element gives an empty string, which Long.valueOf rejects with a
                // NumberFormatException that leaves this method uncaught.
                app.setId(Long.valueOf(parser.nextText()));

            } else if ("account-id".equals(name)) {
                app.setAccountId(Long.valueOf(parser.nextText()));

            } else if ("bundle-name".equals(name)) {
                app.setBundleName(parser.nextText());

            } else if ("build-attributes".equals(name)) {
                app.setBuildAttributes(parser.nextText());

            } else if ("description".equals(name)) {
                app.setDescription(parser.nextText());

            } else if ("token".equals(name)) {
                app.setToken(parser.nextText());

            } else if ("name".equals(name)) {
                app.setName(parser.nextText());

            } else if ("state".equals(name)) {
                app.setState(parser.nextText());

            } else if ("hide-location".equals(name)) {
                // Boolean.valueOf yields true only for text equal to true, ignoring case, so an
                // empty value or 1 becomes false.
                app.setHideLocation(Boolean.valueOf(parser.nextText()));

            } else if ("language-start-from-right".equals(name)) {
                app.setLanguageStartFromRight(Boolean.valueOf(parser.nextText()));

            } else if ("keywords".equals(name)) {
                app.setKeywords(parser.nextText());

            } else if ("created-at".equals(name)) {
                try {
                    app.setCreatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("submitted-at".equals(name)) {
                try {
                    app.setSubmittedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("updated-at".equals(name)) {
                try {
                    app.setUpdatedAt(format.parse(parser.nextText()));

                } catch (Exception e) {
                    // unparseable dates are left unset
                }
            } else if ("custom-stop-css".equals(name)) {
                app.setCustomStopCss(parser.nextText());

            } else if ("android-licence-key".equals(name)) {
                app.setPlayLicenseKey(parser.nextText());

            } else {
                skipSubTree(parser);
            }
        }

        return(app);
    }
}
