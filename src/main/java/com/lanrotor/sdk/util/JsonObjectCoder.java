/*
 * Converts between JSON object text and nested Java collections. encode hands the map to
 * JSONObject. decode parses the text and walks it recursively, turning objects into
 * LinkedHashMaps, arrays into ArrayLists and JSON null into Java null. The cipher argument is
 * ignored both ways.
 */
package com.lanrotor.sdk.util;

import com.lanrotor.sdk.code.StringCoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON对象文本与Map互转（保持字段顺序），cipher不使用
 */
public class JsonObjectCoder implements StringCoder<Map<String, ?>, Object> {

	public String encode(Map<String, ?> src, Object cipher) {
		return new JSONObject(src).toString();
	}

	/**
	 * 不是JSON对象的文本返回null
	 */
	public Map<String, ?> decode(String src, Object cipher) {
		if (src == null) {
			return null;
		}
		try {
			return toMap(new JSONObject(src));
		} catch (JSONException e) {
			// Malformed text and text whose top level is not an object, such as [1], both end
			// here.
			return null;
		}
	}

	private static Map<String, Object> toMap(JSONObject json) throws JSONException {
		// LinkedHashMap keeps the entries in the order json.keys() yields them.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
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
		// Strings, numbers and booleans pass through unchanged; for example the text
		// {"a":[1,{"b":null}]} decodes to {a=[1, {b=null}]}.
		return value == JSONObject.NULL ? null : value;
	}
}
