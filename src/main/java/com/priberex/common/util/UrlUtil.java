package com.priberex.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class UrlUtil {

    /**
     * Encodes text as a UTF-8 query value (a space becomes "+"). Null gives an empty string.
     */
    public static String encodeUTF8(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
