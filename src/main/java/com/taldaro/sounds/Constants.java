/*
 * Holds mutable static settings and shared UI resources for the package: text pieces, flags, theme
 * and progress indexes, catalogue URL and title, drawables and a typeface. No field is final, so
 * any class in the package can reassign one at runtime and every later reader sees the change.
 */
package com.taldaro.sounds;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

class Constants {

    static String EMPTY = "";

    static String SPACE = " ";

    static String NEWLINE = "\n";

    static boolean flagB;

    static boolean useBuiltInPlayer = true;

    static int themeIndex;

    static int progressStyle;

    /**
     * Start and end delimiters both hold a double quote.
     */
    static String START_DELIMITER = "\"";

    static String END_DELIMITER = "\"";

    static String sixthText;

    static boolean seventhFlag;

    static Typeface typeface;

    static boolean detailsEnabled;

    static boolean saveEnabled = true;

    static String catalogueUrl;

    static boolean sixthFlag;

    static Drawable thirdDrawable;

    static String catalogueTitle = "#featured";

    static boolean fifthFlag;

    static Drawable secondDrawable;

    static String thirdText;

    /**
     * Starts as a one-element array holding EMPTY, not as an empty array.
     */
    static String[] sourceLabels = {EMPTY};

    static Drawable firstDrawable;

    static AnimationDrawable animationDrawable;

}
