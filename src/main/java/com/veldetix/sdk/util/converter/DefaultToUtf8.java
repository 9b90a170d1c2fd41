package com.veldetix.sdk.util.converter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes form values as UTF-8, so the result is plain ASCII.
 */
public class DefaultToUtf8 {

    /**
     * Returns "" for null.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Spaces become '+' and reserved characters are escaped, e.g. "a b&c" gives "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            return "";
        }
    }
}
