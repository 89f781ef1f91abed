package com.esri.client.catalog;

/**
 * @exclude The server's license, as a connector gives it.
 */
public final class License {

	/**
	 * The license levels of a server; nothing in the client framework reads them.
	 */
	public enum LicenseMode {
	}

	private License() {
	}
}
