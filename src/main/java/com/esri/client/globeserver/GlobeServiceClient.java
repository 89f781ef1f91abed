/*
 * Builds one merged JSON object for a GlobeServer and answers all its getters from it: the service
 * config, the etag, the response contents, the layer list, and the cache and extent details copied
 * from resourceInfo. getAggregatedResource loads the config first, uses its capabilities to build
 * and run an AGSRequest, and then toAggregatedResource reshapes the response; the result is kept
 * in a field. Layer lookups scan the stored layers array, while the caching flags combine config
 * values with the service contents.
 */
package com.esri.client.globeserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

public class GlobeServiceClient extends ServiceClient {
	private String serviceName;
	private static String SERVICE_TYPE = "GlobeServer";
	/**
	 * Set on the first getAggregatedResource call and reused afterwards; never reset in this
	 * class.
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

	public GlobeServiceClient(String serviceName) {
		// Rejects a null name up front, before any request, with the parameter name as the
		// message.
		if (serviceName == null) {
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	private JSONObject getAggregatedResource() {
		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}
		String cacheKey = globeServiceCacheKey();

		_aggregatedResource = ClientUtil.passThruCache(cacheKey,
				new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws Exception {
						JSONObject serviceConfig = AGSConnectorFactory
								.getConnector().getServiceConfig(serviceName,
										SERVICE_TYPE, null);

						AGSRequest agsRequest = new AGSRequest.Builder()
								.capabilities(
										serviceConfig.optString(
												"capabilities", ""))
								.build();

						AGSResponse agsResponse = agsRequest.handleRequest(
								serviceName, SERVICE_TYPE);
						return toAggregatedResource(agsResponse, serviceConfig);
					}
				});

		return _aggregatedResource;
	}

	private JSONObject toAggregatedResource(AGSResponse agsResponse,
			JSONObject serviceConfig) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		resource.put("config", serviceConfig);
		String etag = agsResponse.getETag();

		resource.put("etag", etag);
		resource.put("globeService", response.optJSONObject("contents"));
		JSONArray resources = response.optJSONArray("resources");
		// A missing resources array counts as zero entries, so the loop is skipped and no layers
		// key is added.
		int numResources = (resources == null) ? 0 : resources.length();

		for (int i = 0; i < numResources; i++) {
			JSONObject subResource = resources.optJSONObject(i);
			if (subResource == null) {
				continue;
			}
			String subResourceName = subResource.optString("name");
			if (ClientUtil.isEmptyString(subResourceName)) {
				continue;
			}
			// The name compare ignores case, so LAYERS and Layers also qualify; if several entries
			// match, each non-null array overwrites the previous layers value.
			if (subResourceName.matches("(?i)layers")) {
				JSONArray layers = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
				if (layers != null) {
					resource.put("layers", layers);
				}
			}
		}

		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			JSONObject serviceResource = response.optJSONObject("contents");
			if (serviceResource != null) {
				JSONObject tileInfo = serviceResource.optJSONObject("tileInfo");
				// The extension is only added when both tileInfo and cacheInfo exist. It is
				// written into that cacheInfo object, which is stored under cacheInfo below.
				if (tileInfo != null && cacheInfo != null) {
					String tileImageExtension = tileInfo.optString("format");
					if (tileImageExtension != null) {
						// Maps the tile format to a file extension: JPEG becomes jpg, Mixed
						// becomes mixed, and any other non-null value, such as PNG32, becomes png.
						tileImageExtension = tileImageExtension
								.matches("(?i)jpeg") ? "jpg"
								: (tileImageExtension.matches("(?i)mixed") ? "mixed"
										: "png");
					}
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}
			}
			// These keys are set only when resourceInfo exists; otherwise the matching getters
			// find nothing and return null.
			resource.put("cacheInfo", cacheInfo);
			resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
			resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
			resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));
		}

		return resource;
	}

	public JSONObject globeServiceResource() {
		return getAggregatedResource().optJSONObject("globeService");
	}

	/**
	 * Returns the first layer whose id equals layerId, or null when no layers were stored or none
	 * match.
	 */
	public JSONObject getLayer(long layerId) {
		JSONObject aggregatedResource = getAggregatedResource();
		JSONArray layers = aggregatedResource.optJSONArray("layers");
		if (ClientUtil.isEmptyJSONArray(layers)) {
			return null;
		}
		for (int i = 0; i < layers.length(); i++) {
			JSONObject layer = layers.getJSONObject(i);
			if (layer.optLong("id") == layerId) {
				return layer;
			}

		}
		return null;
	}

	public String getLayerName(long layerId) {
		JSONObject layer = getLayer(layerId);
		// Falls back to the id as text, so an unknown layer 7 yields the name 7.
		return (layer == null) ? String.valueOf(layerId) : layer
				.optString("name");
	}

	public String getLayerFolderName(long layerId) {
		JSONObject layer = getLayer(layerId);
		return (layer == null) ? String.valueOf(layerId) : layer
				.optString("layerFolderName");
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
		return config.optString("capabilities", "");
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	public String getCacheStorageFormat() {
		// Returns null when cacheInfo or its storageInfo is absent.
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			return (storageInfo != null) ? storageInfo
					.optString("storageFormat") : null;
		}
		return null;
	}

	public JSONObject getCacheStorageInfo() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		return (cacheInfo != null) ? cacheInfo.optJSONObject("storageInfo")
				: null;
	}
	
	public String getTileImageExtension() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		return (cacheInfo != null) ? cacheInfo.optString("tileImageExtension")
				: null;
	}

	@Override
	protected JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}
	
	public JSONObject getSpatialReferenceDomain() {
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}
		
	public boolean isCached() {
		// Both the config's isCached flag and the contents' singleFusedMapCache flag must be true;
		// either one missing counts as false.
		return getServiceConfig().optBoolean("isCached", false)
				&& globeServiceResource().optBoolean("singleFusedMapCache", false);
	}
	public boolean isCacheOnDemand() {
		// An absent key defaults to true here, unlike the neighbouring flags, which default to
		// false.
		return getServiceConfig().optBoolean("cacheOnDemand", true);
	}
	public boolean isClientCachingAllowed() {
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}

	public String getPhysicalCacheDir() {
		return getServiceConfig().optString("cacheDir");
	}

	private String globeServiceCacheKey() {
		return "globeserver:" + serviceName;
	}
}
