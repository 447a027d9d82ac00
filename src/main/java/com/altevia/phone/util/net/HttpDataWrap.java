/*
 * Converts between maps and JSON text with org.json. MapToJson serialises a TreeMap. getMapForJson
 * parses an object, then toMap and toValue walk it recursively and rebuild it from plain HashMaps
 * and ArrayLists.
 */
package com.altevia.phone.util.net;

import com.altevia.phone.util.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpDataWrap {
	/**
	 * The map as a JSON object; nested maps and lists become objects and arrays.
	 */
	public static String MapToJson(TreeMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * A JSON object as a map, nested objects and arrays as maps and lists; empty when the text is
	 * no JSON object.
	 */
	public static Map<String, Object> getMapForJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			MLog.e(e);
			return new HashMap<String, Object>();
		}
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// Strings, numbers, booleans and JSONObject.NULL pass through unchanged, so a JSON null
		// stays JSONObject.NULL rather than Java null.
		return value;
	}
}
