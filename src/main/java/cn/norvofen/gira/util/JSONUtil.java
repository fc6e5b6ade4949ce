/*
 * Converts between org.json trees and plain Java collections in both directions. Reading turns
 * JSONArray into List and JSONObject into HashMap. toJavaObject and the two tree walkers call each
 * other, so nested containers are converted at every depth. Writing mirrors this with
 * fromJavaObject, fromJavaMap and fromJavaList. The String overloads parse first and return null
 * for null or empty text, but an empty collection plus a logged warning for text that fails to
 * parse.
 */
package cn.norvofen.gira.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具
 * 
 */
public class JSONUtil {

	private static String TAG = JSONUtil.class.getName();

	private JSONUtil() {
	}

	/**
	 * Sizes the list to the array length up front. Each element passes through toJavaObject, so
	 * nested arrays and objects become lists and maps while other values are kept as read.
	 */
	public static List<Object> toArrayList(JSONArray array) {
		final int length = array.length();
		List<Object> list = new ArrayList<Object>(length);

		for (int i = 0; i < length; i++) {
			Object value = array.opt(i);
			value = toJavaObject(value);
			list.add(value);
		}

		return list;
	}

	public static Map<String, Object> toHashMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();

		// Key order is not kept in the result because the target is a HashMap.
		Iterator<?> iter = json.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object value = json.opt(key);
			value = toJavaObject(value);
			map.put(key, value);
		}

		return map;
	}

	public static List<Object> toArrayList(String json) {
		List<Object> list = null;

		if (android.text.TextUtils.isEmpty(json)) {
			return list;
		}

		try {
			JSONArray array = new JSONArray(json);
			list = toArrayList(array);
		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
			list = new ArrayList<Object>();
		}

		return list;
	}

	public static Map<String, Object> toHashMap(String json) {
		Map<String, Object> map = null;
		if (android.text.TextUtils.isEmpty(json)) {
			return map;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);
			map = toHashMap(jsonObject);
		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
			map = new HashMap<String, Object>();
		}

		return map;
	}

	public static Object toJavaObject(Object value) {
		if (value instanceof JSONArray) {
			value = toArrayList((JSONArray) value);
		} else if (value instanceof JSONObject) {
			value = toHashMap((JSONObject) value);
		}
		return value;
	}

	public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
		JSONObject json = new JSONObject();

		Set<?> entrySet = map.entrySet();
		Iterator<?> iter = entrySet.iterator();
		Map.Entry<?, ?> entry;
		while (iter.hasNext()) {
			entry = (Map.Entry<?, ?>) iter.next();
			Object value = entry.getValue();
			value = fromJavaObject(value);
			// putOpt skips null values, so map entries holding null are left out of the object.
			// Keys are written in their toString form.
			json.putOpt(entry.getKey().toString(), value);
		}

		return json;
	}

	public static JSONArray fromJavaList(List<?> list) throws JSONException {
		JSONArray array = new JSONArray();

		for (Object obj : list) {
			array.put(fromJavaObject(obj));
		}

		return array;
	}

	public static Object fromJavaObject(Object obj) throws JSONException {
		if (obj instanceof Map<?, ?>) {
			obj = fromJavaMap((Map<?, ?>) obj);
		} else if (obj instanceof List<?>) {
			obj = fromJavaList((List<?>) obj);
		}

		return obj;
	}

}
