package com.taldaro.sounds;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

class Constants {

    static String EMPTY = "";

    static String SPACE = " ";

    static String NEWLINE = "\n";

    static boolean firstFlag;

    static boolean secondFlag;

    static int count;

    static String fourthText;

    static String fifthText;

    static String sixthText;

    static boolean seventhFlag;

    static Typeface typeface;

    static boolean thirdFlag;

    static boolean fourthFlag;

    static String secondText;

    static boolean sixthFlag;

    static Drawable thirdDrawable;

    static String firstText;

    static boolean fifthFlag;

    static Drawable secondDrawable;

    static String thirdText;

    static String[] values;

    static Drawable firstDrawable;

    static AnimationDrawable animationDrawable;

}
