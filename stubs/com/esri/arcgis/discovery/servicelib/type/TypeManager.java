/*
 * Stand-in for ArcGIS Server's com.esri.arcgis.discovery.servicelib.type.TypeManager, which can't be had here.
 * It knows no registered types: it reads the service type from a prog id of the form "esriFakeProgID.<type>".
 */
package com.esri.arcgis.discovery.servicelib.type;

/**
 * Tells the service type that a CLSID or prog id names.
 */
public final class TypeManager {
	private static final String FAKE_PROG_ID_PREFIX = "esriFakeProgID.";
	private static final TypeManager instance = new TypeManager();

	private TypeManager() {
	}

	public static TypeManager getTypeManager() {
		return instance;
	}

	/**
	 * @return The service type that the id names, e.g. "AnalyticQueryServer" for
	 *         "esriFakeProgID.AnalyticQueryServer"; null for an id that names none
	 */
	public String getServiceTypeByCLSID(String id) {
		if (id == null || !id.startsWith(FAKE_PROG_ID_PREFIX))
			return null;
		return id.substring(FAKE_PROG_ID_PREFIX.length());
	}
}
