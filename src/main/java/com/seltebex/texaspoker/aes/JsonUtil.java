/*
 * Converts between a flat map of strings and JSON object text.
 */
package com.seltebex.texaspoker.aes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {
    public static String createJson(HashMap<String, String> maps) {
        return new JSONObject(maps).toString();
    }

    /**
     * 解析 JSON 对象为 HashMap，不是 JSON 对象时返回 null
     */
    public static HashMap<String, String> parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            HashMap<String, String> maps = new HashMap<String, String>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
                String key = keys.next();
                // On Android, getString converts non-string values such as numbers to their text,
                // so every value comes back as a string.
                maps.put(key, obj.getString(key));
            }
            return maps;
        } catch (JSONException e) {
            // Text that is invalid, or that is not a JSON object, gives null here rather than an
            // empty map.
            return null;
        }
    }
}
