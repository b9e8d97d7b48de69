/*
 * Relative paths of the bundled font files, kept as shared string constants so code that loads a
 * typeface names the file in one place.
 */
package com.dalmevik.android.vampirediaries.app;

/**
 * Members are implicitly public static final, so any class can read them or implement this
 * interface to use the names unqualified.
 */
public interface Fonts {

    // Gibson fonts
    String GIBSON_BOLD = "fonts/Gibson-Bold.ttf";
    String GIBSON_BOLD_ITALIC = "fonts/Gibson-BoldItalic.ttf";
    String GIBSON_LIGHT_REGULAR = "fonts/GibsonLight-Regular.ttf";
    String GIBSON_LIGHT_REGULAR_ITALIC = "fonts/GibsonLight-RegularItalic.ttf";
    String GIBSON_REGULAR = "fonts/Gibson-Regular.ttf";
    String GIBSON_REGULAR_ITALIC = "fonts/Gibson-RegularItalic.ttf";
    String GIBSON_REGULAR_WEBFONT = "fonts/Gibson-Regular-Webfont.ttf";
    String GIBSON_COND_BOLD = "fonts/GibsonCond-Bold.ttf";
    String GIBSON_NARROW_BOLD = "fonts/GibsonNarrow-Bold.ttf";

    // Impact
    String IMPACT = "fonts/Impact.ttf";
}
