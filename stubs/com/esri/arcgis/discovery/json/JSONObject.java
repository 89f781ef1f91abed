/*
 * Stand-in for Esri's com.esri.arcgis.discovery.json.JSONObject, which no registry serves.
 * A thin wrapper that hands on to org.json: it parses, holds and writes nothing of its own.
 */
package com.esri.arcgis.discovery.json;

/**
 * A JSON object that wraps one org.json object. A nested object or array comes back wrapped around the same
 * org.json object, so a change made through it shows in its parent.
 */
public class JSONObject {
	public static final Object NULL = org.json.JSONObject.NULL;

	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) {
		this(new org.json.JSONObject(source));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/**
	 * Wraps an org.json object or array; any other value is returned as it is.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	/**
	 * Takes a wrapped object or array apart again; any other value is returned as it is.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject)
			return ((JSONObject) value).json;
		if (value instanceof JSONArray)
			return ((JSONArray) value).json;
		return value;
	}

	public Object get(String key) {
		return wrap(json.get(key));
	}

	public Object opt(String key) {
		return wrap(json.opt(key));
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(json.getJSONObject(key));
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = json.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(json.getJSONArray(key));
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = json.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	public String getString(String key) {
		return json.getString(key);
	}

	public String optString(String key) {
		return json.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		return json.getBoolean(key);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	public long optLong(String key) {
		return json.optLong(key);
	}

	public long optLong(String key, long defaultValue) {
		return json.optLong(key, defaultValue);
	}

	public double optDouble(String key) {
		return json.optDouble(key);
	}

	/**
	 * Puts the value under the key; a null value removes the key.
	 */
	public JSONObject put(String key, Object value) {
		json.put(key, unwrap(value));
		return this;
	}

	/**
	 * Puts the value under the key if both are not null.
	 */
	public JSONObject putOpt(String key, Object value) {
		json.putOpt(key, unwrap(value));
		return this;
	}

	public Object remove(String key) {
		return wrap(json.remove(key));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
