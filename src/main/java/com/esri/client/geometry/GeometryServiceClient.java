/*
 * Fetches a GeometryServer's response once, with empty capabilities, and keeps only its contents
 * object under geometryService in a cached wrapper. No service config is loaded, so
 * getCapabilities returns an empty string outright.
 */
package com.esri.client.geometry;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

public class GeometryServiceClient extends ServiceClient {
	/**
	 * Default name, used by the no-argument constructor and when the other constructor is given
	 * null.
	 */
	private String serviceName = "Geometry";
	private static String SERVICE_TYPE = "GeometryServer";

	public GeometryServiceClient() {
	}

	public GeometryServiceClient(String name) {
		if (name != null) {
			serviceName = name;
		}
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

	/**
	 * Wrapper built by toAggregatedResource; once set, later calls return it without sending
	 * another request.
	 */
	private JSONObject _aggregateResource;

	public JSONObject getAggregateResource() {
		if (_aggregateResource != null) {
			return _aggregateResource;
		}
		String cacheKey = geometryServiceCacheKey();
		_aggregateResource = ClientUtil.passThruCache(cacheKey,
				new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws Exception {
						AGSRequest agsRequest = new AGSRequest.Builder()
								.capabilities("")
								.build();

						AGSResponse agsResponse = agsRequest.handleRequest(
								getServiceName(), SERVICE_TYPE);
						return toAggregatedResource(agsResponse);
					}
				});
		return _aggregateResource;
	}

	public JSONObject geometryserverResource() {
		return getAggregateResource().optJSONObject("geometryService");
	}

	private JSONObject toAggregatedResource(AGSResponse agsResponse) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		// Only the response's contents object is kept; the resources and the etag are dropped.
		resource.put("geometryService", response.optJSONObject("contents"));
		return resource;
	}

	private String geometryServiceCacheKey() {
		// The prefix keeps this key apart from keys built for other service types with the same
		// service name.
		return "geometyserver:" + getServiceName();
	}

}
