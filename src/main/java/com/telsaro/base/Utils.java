/*
 * Builds a JSONObject from alternating key and value arguments, rethrowing JSONException as an
 * unchecked IllegalArgumentException.
 */
package com.telsaro.base;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Builds a JSONObject from alternating keys and values.
     */
    public static JSONObject jsonOf(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Keys must be Strings and come in pairs: an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
