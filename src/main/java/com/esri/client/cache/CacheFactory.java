package com.esri.client.cache;

/**
 * A static registry holding the one cache that the clients share.
 */
public final class CacheFactory {
	private static final Cache cache = new Cache();

	private CacheFactory() {
	}

	public static Cache getCache() {
		return cache;
	}
}
