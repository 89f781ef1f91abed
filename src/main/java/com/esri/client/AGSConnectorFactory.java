package com.esri.client;

/**
 * @exclude A static registry used to hold connector the client framework. This instance is created, configured,
 *          and registered by you.
 * 
 */
public final class AGSConnectorFactory {
	private static AGSConnector instance;

	/**
	 * Replaces any earlier connector. Passing null puts the registry back to unset, so
	 * getConnector throws again.
	 */
	public static AGSConnector setConnector(AGSConnector connector) {
		AGSConnectorFactory.instance = connector;
		return AGSConnectorFactory.instance;
	}

	/**
	 * Throws IllegalStateException until setConnector has stored a non-null connector.
	 */
	public static AGSConnector getConnector() {
		if (AGSConnectorFactory.instance == null)
			throw new IllegalStateException("Connector has not been set");
		return AGSConnectorFactory.instance;
	}
}
