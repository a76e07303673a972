/*
 * Contract for turning the parser's current position into one XmlObject subtype.
 */
package com.alsanix.android.parsers.xml;

import com.alsanix.android.content.XmlObject;

import org.xmlpull.v1.XmlPullParser;

public interface Parser<T extends XmlObject> {
    public T parse(XmlPullParser parser) throws XmlException, XmlParseException;
}
