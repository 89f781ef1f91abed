/*
 * Gives read access to a GeocodeServer service through one aggregated JSON object holding the
 * service's root contents, its ETag and its configuration. getAggregatedResource loads it on first
 * use, passing a loader and a per-service key to ClientUtil.passThruCache, and keeps the result on
 * the instance for every accessor to read.
 */
package com.esri.client.geocodeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

public class GeocodeServiceClient extends ServiceClient {
	private static String SERVICE_TYPE = "GeocodeServer";
	private String serviceName;


	private JSONObject _aggregatedResource;
	
	public GeocodeServiceClient(String serviceName) {
		if(serviceName == null) throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
	}
	

	@Override
	public String getCapabilities() {
		JSONObject config = getAggregatedResource().optJSONObject("config");
		return config.optString("capabilities", "");
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public JSONObject geocodeServiceResource() {
		return getAggregatedResource().optJSONObject("geocodeService");
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag",null);
	}
	
	private JSONObject getAggregatedResource() {
		// Reuses the instance's copy after the first load, so the remote calls run only while the
		// field is null.
		if(_aggregatedResource != null) return _aggregatedResource;
		final String cacheKey = geocodeServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = 
					AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
				AGSRequest agsRequest = new AGSRequest.Builder()
						.capabilities(serviceConfig.optString("capabilities",""))
						.build();
				
				AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
				return toAggregatedResource(agsResponse, serviceConfig);
			}
		});
		
		return _aggregatedResource;
	}

	private static JSONObject toAggregatedResource(AGSResponse agsResponse,
			JSONObject serviceConfig) {
		
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		
		// Only the contents, ETag and config are kept; other parts of the response are dropped.
		JSONObject serviceInfo = response.optJSONObject("contents"); 
		resource.put("geocodeService", serviceInfo);
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);		
		return resource;
	}
	
	private String geocodeServiceCacheKey() {
		// For service "svc" the key is "geocodeserver:svc".
		return "geocodeserver:" + serviceName;
	}



}
