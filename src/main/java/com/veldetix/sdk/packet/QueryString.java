package com.veldetix.sdk.packet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form query built from key/value pairs in insertion order. Values are written with
 * String.valueOf and must already be URL-encoded where needed.
 */
public class QueryString {

    /**
     * A LinkedHashMap keeps the pairs in the order they were first put.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public QueryString() {
    }

    /**
     * Putting a key again replaces its value and keeps its first position.
     */
    public void put(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Returns "k=v&k2=v2".
     */
    public String formatQuery() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // A separator goes before every pair but the first; an empty map gives "".
            if (builder.length() > 0) {
                builder.append('&');
            }
            // A null value is written as "null". For example, put("a", 1) then put("b", "x") gives
            // "a=1&b=x".
            builder.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * One "k=v" pair per line, for logs.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every pair ends with a newline, the last one too.
            builder.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue())).append('\n');
        }
        return builder.toString();
    }
}
