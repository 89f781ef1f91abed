/*
 * Serves one analytic query service's description as JSON. The first getter call obtains an
 * aggregated object through the cache helper under a key built from the service name; its loader
 * reads the service config and the item info through the connector and nests the item info in the
 * config. The object is then kept in an instance field, so each getter, and getResource's
 * serialization to UTF-8 bytes, reads the same object.
 */
package com.esri.client.adserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

public class AnalyticQueryServiceClient extends ServiceClient {
	private String serviceName;
	/**
	 * Resolved once, when the class loads, from the type manager; it is also the key under which
	 * ADServiceResource looks for a nested object.
	 */
	private static final String SERVICE_TYPE = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer");
	private JSONObject _aggregatedResource;

	public AnalyticQueryServiceClient(String serviceName) {
		if (serviceName == null) throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
	}

	public String getServiceETag() {
		// Null, not an empty string, when the aggregated object has no etag entry.
		return getAggregatedResource().optString("etag", null);
	}
	
	public JSONObject ADServiceResource() {
		// Falls back to the whole aggregated object when no nested object is stored under the
		// service type key.
		JSONObject adService = getAggregatedResource().optJSONObject(SERVICE_TYPE);
		if (adService == null) {
			return getAggregatedResource();
		}
		return adService;
	}

	@Override
	public String getServiceName() {
		return serviceName   ;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getAggregatedResource();
		// Yields an empty string, not null, when the config has no capabilities entry.
		return config.optString("capabilities", "");
	}

	/** Fetches the aggregated resource from the cache, connects if not cached. */
	private JSONObject getAggregatedResource() {
		// Memoized per instance, so the cache helper is consulted at most once per client.
		if (_aggregatedResource != null) return _aggregatedResource;
		String cacheKey = analyticQueryServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call()throws Exception {
				JSONObject serviceConfig =AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, getExtensionType());
				JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
				// The item info is nested inside the config object itself, so getItemInfo reads it
				// back from the same object under itemInfo.
				serviceConfig.put("itemInfo", itemInfo);
				return serviceConfig;
			}
		});
		return _aggregatedResource;

	}

	/** Builds the service resource as a JSON response. */
	public AGSResponse getResource() throws UnsupportedEncodingException {
		AGSResponse response = null;
		try {
			// fetched as the service's own type: the shared service type is not switched
			JSONObject agrResource = getAggregatedResource();
			// Changes the memoized object, so later getters on this client also see the resources
			// key; repeated calls replace it with a fresh empty array.
			agrResource.put("resources", new JSONArray());
			byte[] dataBytes =agrResource.toString().getBytes("utf-8");
			response = AGSResponse.newInstance(dataBytes, "");
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return response;
	}

	/** Combines the response contents, etag, service config
	 *  and item info into one resource. */
	private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		resource.put(SERVICE_TYPE, response.optJSONObject("contents"));
		response.getJSONArray("resources");
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);

		return resource;
	}
	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	/** Builds the key used to cache the aggregated resource. */
	private String analyticQueryServiceCacheKey() {
		// For example, service name "folder/svc" gives "adserver:folder/svc".
		return "adserver:" + serviceName;
	}

	public boolean hasStaticData() {
		// False when the entry is absent or not readable as a boolean.
		return getAggregatedResource().optBoolean("hasStaticData", false);
	}
}
