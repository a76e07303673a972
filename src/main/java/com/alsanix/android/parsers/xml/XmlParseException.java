/*
 * Narrower XmlException subtype carrying only a message; callers can catch either type.
 */
package com.alsanix.android.parsers.xml;

public class XmlParseException extends XmlException {
    private static final long serialVersionUID = 1L;

    public XmlParseException(String message) {
        super(message);
    }
}
