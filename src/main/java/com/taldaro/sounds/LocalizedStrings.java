/*
 * Maps a resource id to text by decrypting the resource string, then unescaping HTML entities and
 * then Java escapes, and caches the result per id. All callers share the static decoder and cache,
 * and resolve is synchronized, so the lazy decoder creation and the check-then-store steps run one
 * caller at a time.
 */
package com.taldaro.sounds;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Resolves string resources by decoding them with AesCipher and caches the results.
 * If decoding fails, the raw resource text is returned instead.
 */
public class LocalizedStrings {

    private static AesCipher decoder;
    private static ConcurrentHashMap<Integer, String> cache = new ConcurrentHashMap<>();
    private static boolean decoded = false;

    private static void ensureDecoder() {
        if (decoder == null) {
            decoder = new AesCipher();
        }
    }

    public static synchronized String resolve(Context context, int resId) {
        ensureDecoder();
        try {
            if (cache.containsKey(resId)) {
                return cache.get(resId);
            }
            final String raw = context.getString(resId);
            final String plain = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeHtml4(new String(decoder.decrypt(raw))));
            cache.putIfAbsent(resId, plain);
            decoded = true;
            return plain;
        } catch (Exception e) {
            if (cache.containsKey(resId)) {
                return cache.get(resId);
            }
            final String fallback = context.getString(resId);
            // Once any id has decrypted successfully, raw fallbacks are no longer cached, so a
            // later call for this id tries decryption again. Before that, the raw text is cached
            // and returned from then on.
            if (!decoded) {
                cache.putIfAbsent(resId, fallback);
            }
            return fallback;
        }
    }
}
