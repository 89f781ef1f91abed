/*
 * Stand-in for Esri's com.esri.arcgis.discovery.json.JSONArray, which no registry serves.
 * A thin wrapper that hands on to org.json: it parses, holds and writes nothing of its own.
 */
package com.esri.arcgis.discovery.json;

/**
 * A JSON array that wraps one org.json array. A nested object or array comes back wrapped around the same
 * org.json object, so a change made through it shows in its parent.
 */
public class JSONArray {
	final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String source) {
		this(new org.json.JSONArray(source));
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public Object opt(int index) {
		return JSONObject.wrap(json.opt(index));
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(json.getJSONObject(index));
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject value = json.optJSONObject(index);
		return value == null ? null : new JSONObject(value);
	}

	public String getString(int index) {
		return json.getString(index);
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
