/*
 * Turns a JSON theme text into a Theme with a scroller background colour, button corner radius,
 * text and shadow colours, gradient colours and positions, highlight colours and positions, and a
 * stroke colour. parseString first loads defaults into the instance fields, overwrites each field
 * whose key is present, then builds the Theme from the fields. Because the parse state lives on
 * the object, calls on one instance must not overlap. getColor turns each colour string into an
 * int for every colour key.
 */
package com.alsanix.android.parsers.json;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alsanix.android.content.Theme;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

public class ThemeParser extends AbstractParser
{

    /**
     * Becomes true once any key is present. parseString resets it with the other fields.
     */
    private boolean provided = false;
    private int scrollerBackgroundColor;
    private int buttonCornerRadius;
    private int buttonTextColor;
    private int buttonTextShadowColor;
    private int[] buttonColors;
    private int[] buttonColorPositions;
    private int[] buttonHighlightColors;
    private int[] buttonHighlightColorPositions;
    private int buttonStrokeColor;

    public Theme parseString(String string)
    {
        // The fields are reset on every call, so values from an earlier parse are not carried
        // over.
        provided = false;
        scrollerBackgroundColor = Color.BLACK;
        buttonCornerRadius = 3;
        buttonTextColor = Color.WHITE;
        buttonTextShadowColor = Color.GRAY;
        // The default gradient is two opaque colours, both at position 0.
        buttonColors = new int[] { Color.argb(255, 235, 133, 31), Color.argb(255, 245, 188, 157) };
        buttonColorPositions = new int[] { 0, 0 };
        buttonHighlightColors = new int[] { Color.WHITE, Color.WHITE };
        buttonHighlightColorPositions = new int[] { 0, 0 };
        buttonStrokeColor = Color.BLACK;

        try
        {
            // getBytes encodes the string with the platform default charset before unmarshall
            // reads it as a JSON object.
            InputStream is = new ByteArrayInputStream(string.getBytes());

            JsonObject json = unmarshall(is);

            // Each key is optional: an absent key keeps its default, and any present key sets
            // provided. So {} gives a Theme with provided false, while {"button_corner_radius": 5}
            // gives provided true with every other value at its default.
            JsonElement jScrollerBackgroundColor = json.get("scroller_background");
            if (jScrollerBackgroundColor != null)
            {
                scrollerBackgroundColor = getColor(jScrollerBackgroundColor.getAsString());
                provided = true;
            }

            JsonElement jButtonCornerRadius = json.get("button_corner_radius");
            if (jButtonCornerRadius != null)
            {
                buttonCornerRadius = jButtonCornerRadius.getAsInt();
                provided = true;
            }

            JsonElement jButtonTextColor = json.get("button_text_color");
            if (jButtonTextColor != null)
            {
                buttonTextColor = getColor(jButtonTextColor.getAsString());
                provided = true;
            }

            JsonElement jButtonTextShadowColor = json.get("button_text_shadow_color");
            if (jButtonTextShadowColor != null)
            {
                buttonTextShadowColor = getColor(jButtonTextShadowColor.getAsString());
                provided = true;
            }

            JsonElement jButtonColors = json.get("button_colors");
            if (jButtonColors != null)
            {
                JsonArray a = jButtonColors.getAsJsonArray();
                Iterator<JsonElement> iter = a.iterator();
                // A present array replaces the default completely and takes the JSON array's
                // length, so three colour strings give three ints and an empty array gives a
                // zero-length one. The positions arrays are read on their own, and their lengths
                // are not compared with the colour arrays.
                buttonColors = new int[a.size()];
                int k = 0;
                while (iter.hasNext())
                {
                    buttonColors[k++] = getColor(iter.next().getAsString());
                }
                provided = true;
            }

            JsonElement jButtonColorPositions = json.get("button_color_positions");
            if (jButtonColorPositions != null)
            {
                JsonArray a = jButtonColorPositions.getAsJsonArray();
                Iterator<JsonElement> iter = a.iterator();
                buttonColorPositions = new int[a.size()];
                int k = 0;
                while (iter.hasNext())
                {
                    // Positions are read as whole numbers through getAsInt.
                    buttonColorPositions[k++] = iter.next().getAsInt();
                }
                provided = true;
            }

            JsonElement jButtonHighlightColors = json.get("button_highlight_colors");
            if (jButtonHighlightColors != null)
            {
                JsonArray a = jButtonHighlightColors.getAsJsonArray();
                Iterator<JsonElement> iter = a.iterator();
                buttonHighlightColors = new int[a.size()];
                int k = 0;
                while (iter.hasNext())
                {
                    buttonHighlightColors[k++] = getColor(iter.next().getAsString());
                }
                provided = true;
            }

            JsonElement jButtonHighlightColorPositions = json.get("button_highlight_color_positions");
            if (jButtonHighlightColorPositions != null)
            {
                JsonArray a = jButtonHighlightColorPositions.getAsJsonArray();
                Iterator<JsonElement> iter = a.iterator();
                buttonHighlightColorPositions = new int[a.size()];
                int k = 0;
                while (iter.hasNext())
                {
                    buttonHighlightColorPositions[k++] = iter.next().getAsInt();
                }
                provided = true;
            }

            JsonElement jButtonStrokeColor = json.get("button_stroke_color");
            if (jButtonStrokeColor != null)
            {
                buttonStrokeColor = getColor(jButtonStrokeColor.getAsString());
                provided = true;
            }
        }
        catch (JsonException je)
        {
            // Fields set before the failure keep their parsed values and the rest keep their
            // defaults. The Theme is still built in the finally block.
            Log.i("ThemeParser", "Unexpected json in theme: " + je.getMessage());
        }
        finally
        {
            // Because the return sits inside finally, a Theme comes back even when another
            // exception leaves the try block, and that exception is discarded. One example is
            // getAsJsonArray throwing IllegalStateException on a value that is not an array.
            return new Theme(provided, scrollerBackgroundColor, buttonCornerRadius, buttonTextColor,
                    buttonTextShadowColor, buttonColors, buttonColorPositions, buttonHighlightColors,
                    buttonHighlightColorPositions, buttonStrokeColor);
        }
    }

    /**
     * Accepts what Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", so "#FF0000"
     * becomes opaque red. Only StringIndexOutOfBoundsException is caught, and it leaves black.
     * Other exceptions from parseColor, such as IllegalArgumentException for an unknown colour,
     * reach the caller.
     */
    public static int getColor(String hex)
    {
        int color = Color.BLACK;

        try
        {
            color = Color.parseColor(hex);
        }
        catch (StringIndexOutOfBoundsException siobe)
        {
        }

        return color;
    }

}
