package com.esri.client.naserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * NetworkService Extension Management. This class caches the responses for
 * server calls to improve performance of the client.
 */
public class NetworkServiceClient extends ServiceClient {

    private String serviceName;

    private static String SERVICE_TYPE = "MapServer";

    /**
     * Filled on first use and reused afterwards. It is shared with other instances through the
     * cache key "naserver:" + serviceName.
     */
    private JSONObject _aggregatedResource;

    /**
     * Constructor.
     * 
     * @param serviceName
     *            The name of the NetworkService service
     */
    public NetworkServiceClient(String serviceName) {
        // Rejected here because serviceName goes into the cache key and into every request.
        if (serviceName == null)
            throw new NullPointerException("serviceName");
        this.serviceName = serviceName;
    }

    /**
     * Gets information about the Network service
     * 
     * @return JSONObject from the ArcGIS Server /MapServer/networkService
     */
    public JSONObject networkServiceResource() {
        return getAggregatedResource().optJSONObject("networkService");
    }

    /**
     * Gets information about the layers of the network
     * 
     * @return JSONArray from ArcGIS Server
     */
    public JSONArray networkLayersResource() {
        return getAggregatedResource().optJSONArray("networkLayers");
    }

    /**
     * Gets the object of the Network layer with the specified layer name
     * 
     * @param layerName
     *            The name of the network layer
     * @return the network layer JSONObject
     */
    public JSONObject getNetworkLayer(String layerName) {
        JSONArray networkLayers = networkLayersResource();
        if (!ClientUtil.isEmptyJSONArray(networkLayers)) {
            for (int i = 0; i < networkLayers.length(); i++) {
                JSONObject networkLayer = networkLayers.getJSONObject(i);
                // The match ignores case. A layer without layerName compares as "", and a null
                // layerName argument never matches.
                if (networkLayer.optString("layerName", "").equalsIgnoreCase(layerName)) {
                    return networkLayer;
                }
            }
        }
        return null;
    }

    private JSONObject getAggregatedResource() {
        if (_aggregatedResource != null)
            return _aggregatedResource;
        String cacheKey = networkServiceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // Capabilities are sent empty, consistent with getCapabilities returning "".
                AGSRequest agsRequest = new AGSRequest.Builder().capabilities("").extensionName(getExtensionType())
                        .build();
                AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
                return toAggregatedResource(agsResponse);
            }
        });
        return _aggregatedResource;
    }

    /**
     * Constructs the aggregated resource object
     */
    private static JSONObject toAggregatedResource(AGSResponse agsResponse) {
        JSONObject response = agsResponse.toResponseJson();

        JSONObject resource = new JSONObject();
        // The aggregated layout holds the keys networkService, networkLayers and etag.
        resource.put("networkService", response.optJSONObject("contents"));

        JSONArray resources = response.optJSONArray("resources");
        int numResources = resources == null ? 0 : resources.length();
        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource == null)
                continue;
            String subResourceName = subResource.optString("name");

            if (!ClientUtil.isEmptyString(subResourceName) && subResourceName.matches("(?i)networkLayers")) {
                // Unlike the mobile client, the layers are read from this sub-resource's
                // "contents" rather than its "resources". Each entry is unwrapped to its own
                // "contents" object.
                JSONObject contents = subResource.optJSONObject("contents");
                if (contents != null) {
                    JSONArray networkLayers = contents.optJSONArray("networkLayers");
                    if (networkLayers != null)
                        resource.put("networkLayers", ClientUtil
                                .toCollectionContentArray(contents.optJSONArray("networkLayers")));
                }
            }
        }

        // store ETag if available
        String etag = agsResponse.getETag();
        // May be null, in which case getServiceETag returns null.
        resource.put("etag", etag);

        return resource;
    }

    /**
     * Get the etag of this service
     * 
     * @return etag of the service if supported, or null if not
     * 
     */
    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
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
    public String getExtensionType() {
        return "NAServer";
    }

    @Override
    public String getCapabilities() {
        return "";
    }

    /**
     * The prefix keeps these entries apart from "mobileserver:" entries, even though both clients
     * use the MapServer type.
     */
    private String networkServiceCacheKey() {
        return "naserver:" + serviceName;
    }

}
