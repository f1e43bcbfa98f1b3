/*
 * Turns JSON text into plain collections. getMap copies a top-level object's keys into a HashMap
 * with values as org.json returns them, so nested objects stay JSONObject or JSONArray. getList
 * runs each array element through getMap.
 */
package com.velvovio.linkwoflowsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
	private JsonUtil(){}
    @SuppressWarnings("unchecked")
	protected static List getList(String jsonString) {
        // Stays null if the array text fails to parse. An element that is not an object throws
        // mid-loop, so earlier maps are kept: "[{\"a\":1},5]" yields a list with one map.
        List list = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            list = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject item = jsonArray.getJSONObject(i);
                final Map innerMap = getMap(item.toString());
                list.add(innerMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
 
    @SuppressWarnings("unchecked")
	protected static Map getMap(String jsonString) {
        JSONObject jsonObject;
        Map result = null;
        try {
            jsonObject = new JSONObject(jsonString);
            Iterator<String> keyIter = jsonObject.keys();
            result = new HashMap();
            while (keyIter.hasNext()) {
                final String key = keyIter.next();
                final Object value = jsonObject.get(key);
                result.put(key, value);
            }
        } catch (JSONException e) {
            Log.e("Json map error", e.getMessage());
            e.printStackTrace();
            // Any parse error returns null rather than a partly filled map.
            result = null;
        }
        return result;
    }
}
