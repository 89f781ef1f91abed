package com.esri.client.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple in-memory cache, holding objects by key. It keeps what is put in it.
 */
public class Cache {
	private final Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

	/**
	 * @return The object cached under the key, or null if there is none
	 */
	public Object get(String key) {
		return entries.get(key);
	}

	public void put(String key, Object value) {
		entries.put(key, value);
	}
}
