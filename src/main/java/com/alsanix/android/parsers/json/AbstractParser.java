/*
 * Turns a UTF-8 stream into a Gson JsonObject for the parser subclasses and converts Gson's
 * exceptions into JsonException.
 */
package com.alsanix.android.parsers.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Base of the JSON parsers.
 */
public abstract class AbstractParser {

    /**
     * Reads the stream as UTF-8 and returns its top-level JSON object. Malformed input, a read
     * failure or a top level that is not an object is thrown as JsonException.
     */
    protected JsonObject unmarshall(InputStream is) throws JsonException {
        try {
            // The stream is neither closed nor buffered here, and the caller keeps it. A top-level
            // array makes getAsJsonObject throw IllegalStateException.
            return JsonParser.parseReader(new InputStreamReader(is, Charset.forName("UTF-8"))).getAsJsonObject();
        } catch (JsonParseException e) {
            throw new JsonException(e.getMessage(), e);
        } catch (IllegalStateException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }
}
