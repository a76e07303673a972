/*
 * Holds the colors, corner radius, and color and position arrays used to style a scroller and its
 * buttons. A Theme is built either directly or by parsing a string through ThemeParser.
 */
package com.alsanix.android.content;

import com.alsanix.android.parsers.json.ThemeParser;

public class Theme {
    
    public final boolean provided;
    public final int scrollerBackgroundColor;
    public final int buttonCornerRadius;
    public final int buttonTextColor;
    public final int buttonTextShadowColor;
    public final int[] buttonColors;
    public final int[] buttonColorPositions;
    public final int[] buttonHighlightColors;
    public final int[] buttonHighlightColorPositions;
    public final int buttonStrokeColor;

    /**
     * Array arguments are stored by reference, not copied, so later changes the caller makes to
     * them show through the final fields.
     */
    public Theme(final boolean provided, final int scrollerBackgroundColor, final int buttonCornerRadius, final int buttonTextColor, final int buttonTextShadowColor,
            final int[] buttonColors, final int[] buttonColorPositions, final int[] buttonHighlightColors, final int[] buttonHighlightColorPositions, final int buttonStrokeColor) {
        this.provided = provided;
        this.scrollerBackgroundColor = scrollerBackgroundColor;
        this.buttonCornerRadius = buttonCornerRadius;
        this.buttonTextColor = buttonTextColor;
        this.buttonTextShadowColor = buttonTextShadowColor;
        this.buttonColors = buttonColors;
        this.buttonColorPositions = buttonColorPositions;
        this.buttonHighlightColors = buttonHighlightColors;
        this.buttonHighlightColorPositions = buttonHighlightColorPositions;
        this.buttonStrokeColor = buttonStrokeColor;
    }

    /**
     * Joins the first five style values after provided with single spaces and leaves the other
     * fields out.
     */
    public String toString() {
        return scrollerBackgroundColor+" "+buttonCornerRadius+" "+buttonTextColor+" "+buttonTextShadowColor+" "+buttonColors;
    }
    
    public static class Factory {
        /**
         * Parsing is handed entirely to a fresh ThemeParser, and its result is returned unchanged.
         */
        public static Theme newFromString(final String buildAttributes) {
            return new ThemeParser().parseString(buildAttributes);
        }
    }
}
