/*
 * Checked exception carrying a message, the base type for this package's XML errors.
 */
package com.alsanix.android.parsers.xml;

public class XmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlException(String message) {
        super(message);
    }
}
