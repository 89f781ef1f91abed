/*
 * Loads a GeoDataServer's configuration and its response once, and merges them into one JSON
 * object holding the config, the etag and the full response under geodataService. Every public
 * getter reads from that object. getAggregatedResource is the single entry point: it asks the
 * connector for the service config, builds an AGSRequest with the config's capabilities, runs it,
 * and keeps the merged result in a field so later getters reuse it.
 */
package com.esri.client.geodataserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

public class GeodataServiceClient extends ServiceClient {
	private String serviceName;
	private static String SERVICE_TYPE = "GeoDataServer";
	/**
	 * Holds the merged object from toAggregatedResource. It is filled on first use and never reset
	 * in this class, so a client keeps reflecting the service as it was at its first lookup.
	 */
	private JSONObject _aggregatedResource;

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}
	private JSONObject getAggregatedResource() {
		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}
		// The config must be fetched first because the request's capabilities are copied from it;
		// a config without a capabilities key yields an empty string.
		_aggregatedResource = ClientUtil.passThruCache(geodataServiceCacheKey(), () -> {
		JSONObject serviceConfig = AGSConnectorFactory.getConnector()
				.getServiceConfig(serviceName, SERVICE_TYPE, null);

		AGSRequest agsRequest = new AGSRequest.Builder()
				.capabilities(
						serviceConfig.optString("capabilities", ""))
				.build();

		AGSResponse agsResponse = agsRequest.handleRequest(serviceName,
				SERVICE_TYPE);
		return toAggregatedResource(agsResponse, serviceConfig);
		});
		return _aggregatedResource;
	}
	public JSONObject geodataServiceResource() {
		return getAggregatedResource().optJSONObject("geodataService");
	}
	private static JSONObject toAggregatedResource(AGSResponse agsResponse,
			JSONObject serviceConfig) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		resource.put("config", serviceConfig);
		String etag = agsResponse.getETag();

		resource.put("etag", etag);
		// Unlike the globe and GP clients, the whole response object is stored here, not just its
		// contents entry.
		resource.put("geodataService", response);
		return resource;
	}

	public GeodataServiceClient(final String serviceName) {
		// A null name is rejected up front, before any request is made, with the parameter name as
		// the message.
		if (serviceName == null) {
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	@Override
	protected JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
		return config.optString("capabilities", "");
	}

	private String geodataServiceCacheKey() {
		return "geodataserver:" + serviceName;
	}

}
