/*
 * Shared base of the pull parsers. createXmlPullParser builds a parser over a stream, parse
 * positions it on an element and hands it to parseInner, and skipSubTree lets parseInner pass over
 * elements it does not read. Because parse starts from wherever the parser stands, a subclass can
 * read a whole document or an element reached by another parser.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.XmlObject;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base of the XML parsers. parse moves to the root element and lets the subclass read it; pull
 * parser and I/O failures leave as XmlParseException / XmlException.
 */
public abstract class AbstractParser<T extends XmlObject> implements Parser<T> {

    /**
     * Returns a namespace-unaware pull parser over the stream, positioned at START_DOCUMENT. The
     * encoding is taken from the document.
     */
    public static XmlPullParser createXmlPullParser(InputStream is) throws XmlException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect it from the declaration or the byte order
            // mark.
            parser.setInput(is, null);
            return parser;
        } catch (XmlPullParserException e) {
            throw new XmlParseException("Could not create parser: " + e.getMessage());
        }
    }

    @Override
    public final T parse(XmlPullParser parser) throws XmlException, XmlParseException {
        try {
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                // nextTag skips whitespace and comments to the root start tag, and throws if it
                // meets text instead. Past START_DOCUMENT, the parser is used where it stands,
                // which must be a START_TAG.
                parser.nextTag();
            }
            return parseInner(parser);
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e.getMessage());
        } catch (IOException e) {
            throw new XmlException(e.getMessage());
        }
    }

    /**
     * Reads the element the parser sits on (a START_TAG) and returns the object it describes.
     */
    protected abstract T parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException;

    /**
     * Called on the START_TAG of an element that is not read: consumes it with all its children
     * and leaves the parser on its END_TAG.
     */
    public static void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Fails unless the parser is on a START_TAG, so depth 1 counts that element itself.
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        // For <a><b/></a> starting at <a>: <b> raises depth to 2, </b> lowers it to 1 and </a> to
        // 0, so the loop ends on </a>.
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // A document that ends before the depth reaches 0 is malformed.
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
