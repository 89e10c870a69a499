package com.sollaza.android.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts and gets lists of JSONables and strings as JSON arrays.
 */
public class JSONUtils {

	public static void putJSONableList(JSONObject json, String key, Collection<? extends JSONable> list)
			throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONable item : list) {
			array.put(item.toJson());
		}
		json.put(key, array);
	}

	/**
	 * Builds each element with the class's no-arg constructor and fills it with fromJson.
	 */
	public static <T extends JSONable> List<T> getJSONableList(JSONObject json, String key, Class<T> c)
			throws JSONException {
		List<T> list = new ArrayList<T>();
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			T item;
			try {
				item = c.newInstance();
			}
			catch (Exception e) {
				throw new JSONException("Cannot create " + c.getName() + ": " + e);
			}
			if (item.fromJson(array.getJSONObject(i))) {
				list.add(item);
			}
		}
		return list;
	}

	public static void putStringList(JSONObject json, String key, Collection<String> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (String s : list) {
			array.put(s);
		}
		json.put(key, array);
	}

	/**
	 * @return the strings under key, or an empty list when the key is absent.
	 */
	public static List<String> getStringList(JSONObject json, String key) {
		List<String> list = new ArrayList<String>();
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		}
		return list;
	}
}
