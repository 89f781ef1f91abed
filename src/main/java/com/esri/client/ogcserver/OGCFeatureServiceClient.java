/*
 * Serves OGC Feature requests through the MapServer service type with an OGCFeatureServer
 * extension. Each request goes through a shared cache keyed by extension, service name, resource,
 * operation and parameters. A failed request returns null rather than throwing. Capabilities are
 * always reported as an empty string.
 */
package com.esri.client.ogcserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * ServiceClient for an ArcGIS OGC Feature service.
 */
public class OGCFeatureServiceClient extends ServiceClient {
	private String serviceName;
	/**
	 * Requests are addressed to the map service; the extension name set below picks the OGC
	 * handler.
	 */
	private static String SERVICE_TYPE = "MapServer";
	private static String EXTENSION_NAME = "OGCFeatureServer";

	@Override
	public String getExtensionType() {
		return EXTENSION_NAME;
	}

	public OGCFeatureServiceClient(String name) {
		super();
		if (name == null)
			throw new NullPointerException("serviceName"); //$NON-NLS-1$
		serviceName = name;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	@Override
	public String getCapabilities() {
		return "";
	}

	public AGSResponse ogcHandleRequest(String serviceName, final String resourceName, final String operationName,
			final JSONObject params, final AGSInput input) {
		// The serviceName parameter shadows the field and is used only in the key, for example
		// "OGCFeatureServer:svc:collections:items:" followed by the params text. The input object
		// is not part of the key.
		String cacheKey = EXTENSION_NAME + ":" + serviceName + ":" + resourceName + ":" + operationName + ":" + params;
		return ClientUtil.passThruCache(cacheKey, new Callable<AGSResponse>() {
			@Override
			public AGSResponse call() {
				// Any exception thrown by handleRequest is swallowed, so callers must check for
				// null.
				try {
					return handleRequest(resourceName, operationName, params, input);
				} catch (Exception ex) {
					// a failed request yields no response
				}
				return null;
			}

		});
	}
}
