/*
 * Gives read access to a feature service, reached as the FeatureServer extension of a MapServer
 * service, through one aggregated JSON resource. On first use, getAggregatedResource fetches the
 * service configuration, the item info and the extension's root response. toAggregatedResource
 * then reshapes them into the keys featureService, layers, tables, etag, config, itemInfo,
 * layerNames and the two geographic extents. The object is memoized on the instance behind a key
 * passed to ClientUtil.passThruCache, and every public accessor reads from it, so the first
 * accessor call does the remote work.
 */
package com.esri.client.featureserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.SymbolUtil;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/*
 * retrieves complete aggregated FeatureService resource making a http request to arcserver
 * and provides ready to use methods to access the information
 */
public class FeatureServiceClient extends ServiceClient {
	private String serviceName;
	/**
	 * Service type and extension name are fixed: this client always addresses the feature service
	 * as an extension of a map service.
	 */
	private static String SERVICE_TYPE = "MapServer";
	private static String EXTENSION_NAME = "FeatureServer";
	
	/**
	 * Null until first loaded; shared by all accessors of this instance.
	 */
	private JSONObject _aggregatedResource;
	
	public FeatureServiceClient(String serviceName) {
		if(serviceName == null) throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
	}
	
	public JSONObject layerImage(long layerId, final String imageHash) {
		ClientUtil.throwNPEIfNull(imageHash);
		// Negative ids are rejected up front; layers without an id default to -1 below, so they
		// can never match.
		if(layerId < 0L) throw new IllegalArgumentException("layerId");
		JSONObject resource = getAggregatedResource();
		
		JSONArray layers = resource.optJSONArray("layers");
		int layersLen = layers == null ? 0 : layers.length();
		for(int i = 0; i < layersLen; i++) {
			JSONObject layer = layers.getJSONObject(i);
			// Only the layers array is searched, not tables.
			if(layer.optLong("id", -1L) == layerId) {
				JSONObject drawingInfo = layer.optJSONObject("drawingInfo");
				// A matching layer with no drawing info ends the search at once, even if a later
				// entry repeats the id.
				if(drawingInfo == null) return null;
				JSONObject renderer = drawingInfo.optJSONObject("renderer");
				JSONObject image = SymbolUtil.getPictureSymbolFromRenderer(renderer, imageHash);
				// A null image lets the loop go on to any later entry with the same id; if none
				// yields an image, the result is null.
				if(image != null) return image;
			}
		}
		
		return null;
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag",null);
	}
	
	public JSONObject featureServiceResource() {
		return getAggregatedResource().optJSONObject("featureService");
	}

	public String getLayerName(long layerId) {
		JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
		// Keys are decimal id strings, so layer 3 is looked up as "3"; the map covers tables as
		// well as layers.
		return layerNames == null ? null : layerNames.optString(String.valueOf(layerId));
	}
	
	public JSONObject getLayerNames() {
		return getAggregatedResource().optJSONObject("layerNames");
	}

	public JSONObject getLayer(long layerId) {
		JSONObject aggregatedResource = getAggregatedResource();
		JSONArray layers = aggregatedResource.optJSONArray("layers");
		// Returns the first entry whose id equals layerId; tables are not searched.
		if (!ClientUtil.isEmptyJSONArray(layers)) {			
			for (int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.getJSONObject(i);
				if (layer.optLong("id") == layerId)
					return layer;
			}
		}
		return null;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return SERVICE_TYPE;
	}
	
	@Override
	public String getCapabilities() {
		JSONObject config = getAggregatedResource().optJSONObject("config");
		return config.optString("capabilities", "");
	}

	private JSONObject getAggregatedResource() {
		// Reuses the instance's copy once loaded, so the three remote calls below are skipped on
		// later accessor calls.
		if(_aggregatedResource != null) return _aggregatedResource;
		final String cacheKey = featureServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = 
					AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, getExtensionType());
				// Three inputs are gathered: the config for the FeatureServer extension, the map
				// service's item info, and the extension root response requested with the
				// configured capabilities.
				JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
				AGSRequest agsRequest = new AGSRequest.Builder()
					.capabilities(serviceConfig.optString("capabilities",""))
					.extensionName(getExtensionType()).build();
				
				AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
				return toAggregatedResource(agsResponse, serviceConfig, itemInfo);
			}
		});
		
		return _aggregatedResource;
	}

	private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		
		resource.put("featureService", response.optJSONObject("contents"));
		
		// Of the sub-resources, only those whose whole name is layers or tables, in any case, are
		// kept, each under its lowercased name, so "Layers" becomes key "layers".
		JSONArray resources = response.getJSONArray("resources");
		int numResources = resources == null ? 0 : resources.length();
		for(int i = 0; i < numResources; i++) {
			JSONObject subResource = resources.optJSONObject(i);
			if(subResource != null) {
				String subResourceName = subResource.optString("name"); 
				if(!ClientUtil.isEmptyString(subResourceName) && subResourceName.matches("(?i)layers|tables")) {
					// A null result from ClientUtil.toCollectionContentArray leaves the key
					// absent, which the later array checks treat as empty.
					JSONArray layers = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
					if (layers != null) 
						resource.put(subResourceName.toLowerCase(), layers);
				}
			}
		}		
				
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);
		
		//cache layer names in an map for easy access
		JSONObject layerNames = new JSONObject();
		JSONArray layers = resource.optJSONArray("layers");
		JSONArray tables = resource.optJSONArray("tables");
		if (!ClientUtil.isEmptyJSONArray(layers)) {
			for (int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.getJSONObject(i);
				if (layer.has("id"))
					layerNames.put(String.valueOf(layer.optLong("id")),
							layer.optString("name", String.valueOf(layer.optLong("id"))));
			}
		}
		// Tables are added after layers, so a table sharing an id with a layer replaces that
		// layer's name.
		if (!ClientUtil.isEmptyJSONArray(tables)) {
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				if (table.has("id"))
					layerNames.put(String.valueOf(table.optLong("id")),
							table.optString("name", String.valueOf(table.optLong("id"))));
			}
		}
		resource.put("layerNames", layerNames);
		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			// The source keys geoFullExtent and geoInitialExtent are stored as geogFullExtent and
			// geogInitialExtent, the names read by getGeogFullExtent and getGeogInitialExtent.
			resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
			resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
		}
		return resource;
	}

	public String getExtensionType() {
		return EXTENSION_NAME;
	}
	
	/*
	 * returns the itemInfo which contains metadata information for 
	 * this service like title, description, extent..
	 */
	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}	
	
	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}
	
	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}
	
	private String featureServiceCacheKey() {
		// The key depends only on the service name, for example "featureserver:svc".
		return "featureserver:" + serviceName;
	}

}
