package com.taldaro.sounds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class AppUtils {

    /**
     * True in a test harness or a debuggable build. AppEnvironment then turns restricted mode on;
     * this never makes the signature check pass.
     */
    static boolean isTrusted(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || ActivityManager.isRunningInTestHarness();
    }

    static String normalize(String s, boolean forQuery) {
        return normalize(s, forQuery, false);
    }

    /**
     * Lower-cases (English rules) unless keepCase, turns every run of characters other than
     * letters and digits into one space and trims. forQuery URL-encodes the result.
     */
    static String normalize(String s, boolean forQuery, boolean keepCase) {
        StringBuilder out = new StringBuilder();
        for (char c : (keepCase ? s : s.toLowerCase(Locale.ENGLISH)).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            } else if (out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                out.append(Constants.SPACE);
            }
        }
        String result = out.toString().trim();
        if (forQuery) {
            try {
                return URLEncoder.encode(result, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
