/*
 * Lets an object convert itself to and from an org.json JSONObject.
 */
package com.sollaza.android.json;

import org.json.JSONObject;

public interface JSONable {
	public JSONObject toJson();
	public boolean fromJson(JSONObject obj);
}
