package com.taldaro.sounds;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class AppContextHolder {

    /**
     * URL-decodes a shared or opened page link. stripHost keeps only the path that follows the
     * host (scheme and host dropped when present); keepQuery keeps the query.
     */
    static String decodeUrl(String url, boolean keepQuery, boolean stripHost) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(URLDecoder.decode(url, StandardCharsets.UTF_8.name()));
        Uri.Builder builder = stripHost ? new Uri.Builder().encodedPath(uri.getEncodedPath()) : uri.buildUpon();
        return builder.encodedQuery(keepQuery ? uri.getEncodedQuery() : null).build().toString();
    }
}
