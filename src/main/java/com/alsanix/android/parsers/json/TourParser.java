/*
 * Reads a JSON array of tours with Gson, flattens nested groups into one list and returns that
 * list sorted by UpdateJson.POSITION_SORT_COMPARATOR. parseV2Array reads the whole stream into a
 * string, deserializes it and hands the list to parseArray. parseArray recurses into each group's
 * items and copies Android asset fields onto each entry.
 */
package com.alsanix.android.parsers.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourParser extends AbstractParser {

    public TourParser() {
    }

    /**
     * Malformed JSON is rethrown as a JsonException. I/O failures are only printed and leave an
     * empty list, which is still sorted and returned.
     */
    public List<Tour> parseV2Array(InputStream is) throws JsonException {
        List<Tour> tours = new ArrayList<Tour>();
        List<Tour> rawTours = null;

        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<Tour>>() {
            }.getType();
            rawTours = gson.fromJson(convertInputStreamToString(is), collectionType);
            parseArray(rawTours, null, tours);
        } catch (JsonParseException e) {
            throw new JsonException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Collections.sort(tours, UpdateJson.POSITION_SORT_COMPARATOR);

        return tours;
    }

    /**
     * Each entry is added after its own descendants, so a group lands after its children and only
     * the final sort sets the order. Children get their nearest group's id as parent id, and
     * top-level entries keep their own. A null or empty list adds nothing, but every entry needs a
     * non-null type, since getType().equals is called on it.
     */
    private void parseArray(List<Tour> items, Long parentId, List<Tour> result) {
        if (items != null && !items.isEmpty()) {
            for (Tour entry : items) {
                if (entry.getType().equals("group")) {
                    parseArray(entry.getItems(), entry.getId(), result);
                }

                if (parentId != null) {
                    entry.setParentId(parentId);
                }

                // When an Android asset is present, its size, cover image URLs and preview map URL
                // overwrite the tour's own values.
                if (entry.getAndroidAsset() != null) {
                    entry.setSize(entry.getAndroidAsset().size);
                    entry.setCoverImageSmallUrl(entry.getAndroidAsset().coverImageSmallUrl);
                    entry.setCoverImageLargeUrl(entry.getAndroidAsset().coverImageLargeUrl);
                    entry.setPreviewMapUrl(entry.getAndroidAsset().previewMapUrl);
                }

                result.add(entry);
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks and closes it even when reading fails.
     * A null stream gives an empty string instead of an exception.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws UnsupportedEncodingException, IOException {
        if (inputStream != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                inputStream.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }


}
