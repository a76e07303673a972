/*
 * Unchecked error type of the JSON parsers; it carries the underlying exception as its cause.
 */
package com.alsanix.android.parsers.json;

/**
 * Unchecked: thrown for JSON that cannot be read or does not have the expected shape.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
