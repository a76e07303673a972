/*
 * Fills an Attachment from the child elements of one attachment element. Each child is matched by
 * name, and numeric text is converted with Integer.valueOf or Long.valueOf before the setter is
 * called. Unknown children go to the inherited skipSubTree, and reading stops when nextTag returns
 * the enclosing end tag.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.Attachment;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachmentParser extends AbstractParser<Attachment> {
    @Override
    public Attachment parseInner(XmlPullParser parser) throws XmlPullParserException, IOException, XmlException, XmlParseException {
        parser.require(XmlPullParser.START_TAG, null, null);

        Attachment attachment = new Attachment();

        // nextTag skips whitespace text and returns either a start or an end tag. Anything else,
        // such as non-whitespace text between children, makes it throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if ("caption".equals(name)) {
                attachment.setCaption(parser.nextText());

            } else if ("image-attributes".equals(name)) {
                attachment.setImageAttributes(parser.nextText());

            } else if ("point-id".equals(name)) {
                attachment.setPointId(Long.valueOf(parser.nextText()));

            } else if ("position".equals(name)) {
                String position = parser.nextText();

                // Only position tolerates an empty element, which leaves the field unset. Empty
                // height, width or size text makes valueOf throw NumberFormatException.
                if ((position != null) && !"".equals(position)) {
                    attachment.setPosition(Integer.valueOf(position));
                }
            } else if ("version-group-id".equals(name)) {
                attachment.setVersionGroupId(Long.valueOf(parser.nextText()));

            } else if ("height".equals(name)) {
                attachment.setHeight(Integer.valueOf(parser.nextText()));

            } else if ("width".equals(name)) {
                attachment.setWidth(Integer.valueOf(parser.nextText()));

            } else if ("size".equals(name)) {
                attachment.setSize(Long.valueOf(parser.nextText()));

            } else if ("content-type".equals(name)) {
                attachment.setContentType(parser.nextText());

            } else if ("filename".equals(name)) {
                attachment.setFilename(parser.nextText());

            } else {
                skipSubTree(parser);
            }
        }

        return(attachment);
    }
}
