package com.esri.client.mobileserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * Mobile Server Extension Management. This class caches the responses for
 * server calls to improve performance of the client.
 */
public class MobileServiceClient extends ServiceClient {

    private String serviceName;

    private static String SERVICE_TYPE = "MapServer";

    private static String EXTENSION_NAME = "MobileServer";

    /**
     * Filled on first use by getAggregatedResource and reused afterwards. It is also shared with
     * other instances for the same service name through the pass-through cache.
     */
    private JSONObject _aggregatedResource;

    /**
     * Constructor.
     * 
     * @param serviceName
     *            The name of the Mobile service
     */
    public MobileServiceClient(String serviceName) {
        // Rejected here because serviceName goes into the cache key and into every request.
        if (serviceName == null)
            throw new NullPointerException("serviceName");

        this.serviceName = serviceName;
    }

    /**
     * Get the etag of this service
     * 
     * @return etag of the service if found, or null if not
     * 
     */
    public String getServiceETag() {
        // Null when the response carried no ETag, since toAggregatedResource stores whatever
        // getETag returned.
        return getAggregatedResource().optString("etag", null);
    }

    /**
     * Gets information about the Mobile service
     * 
     * @return JSONObject from the ArcGIS Server /MapServer/mobileService
     */
    public JSONObject mobileServiceResource() {
        return getAggregatedResource().optJSONObject("mobileService");
    }

    /**
     * Gets the layer name associated with the specified layer ID
     * 
     * @param layerId
     *            The ID of the layer
     * @return Name of the layer with the specified layer ID
     */
    public String getLayerName(long layerId) {
        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        // Keys are the decimal form of the id, matching how toAggregatedResource builds
        // layerNames.
        return layerNames == null ? null : layerNames.optString(String.valueOf(layerId));
    }

    /**
     * Gets an Object with the layer names associated with the layer IDs
     * 
     * @return a JSONObject with the layer names
     */
    public JSONObject getLayerNames() {
        return getAggregatedResource().optJSONObject("layerNames");
    }

    /**
     * Gets an Object with information about the layer with the specified layer
     * ID
     * 
     * @param layerId
     *            The ID of the layer
     * @return the layer JSONObject, or null if not found
     */
    public JSONObject getLayer(long layerId) {
        JSONObject aggregatedResource = getAggregatedResource();
        JSONArray layers = aggregatedResource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                // The first layer with a matching id wins. Later duplicates are never returned.
                if (layer.optLong("id") == layerId)
                    return layer;
            }
        }
        return null;
    }

    /**
     * Get the name of the service.
     * 
     * @return The service name
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Get the type of the service.
     * 
     * @return The service type
     */
    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * Get this service supported operations
     * 
     * @return the string of comma separated values
     */
    @Override
    public String getCapabilities() {
        JSONObject config = getAggregatedResource().optJSONObject("config");
        return config.optString("capabilities", "");
    }

    /**
     * A JSON Object with all of the JSON returned from several REST endpoints,
     * aggregated for caching on subsequent calls to avoid returning directly to
     * the server.
     */
    private JSONObject getAggregatedResource() {
        // After the first call the instance field skips the shared cache lookup.
        if (_aggregatedResource != null)
            return _aggregatedResource;
        String cacheKey = mobileServiceCacheKey();
        // The callable runs only when the shared cache has no entry for this key. Checked
        // exceptions come back wrapped in a ClientException, and a null result is not cached, so
        // the next call fetches again.
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {

                // Get the service config
                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName,
                        SERVICE_TYPE, getExtensionType());

                // Execute the request
                AGSRequest agsRequest = new AGSRequest.Builder().capabilities(serviceConfig.optString("capabilities",
                        "")).extensionName(getExtensionType()).build();
                // The service config must be fetched first because its capabilities shape this
                // request. The same config is kept under "config".
                AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
                return toAggregatedResource(agsResponse, serviceConfig);
            }
        });
        return _aggregatedResource;
    }

    /**
     * Constructs the aggregated resource object
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        JSONObject response = agsResponse.toResponseJson();

        // The aggregated layout holds the keys mobileService, layers, config, etag and layerNames.
        JSONObject resource = new JSONObject();
        resource.put("mobileService", response.optJSONObject("contents"));

        JSONArray resources = response.optJSONArray("resources");
        int numResources = resources == null ? 0 : resources.length();
        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource == null)
                continue;
            String subResourceName = subResource.optString("name");

            // Put the layers
            if (!ClientUtil.isEmptyString(subResourceName) && subResourceName.matches("(?i)layers")) {
                // This is reached only for a sub-resource whose whole name is "layers" in any
                // letter case, such as "Layers", but not "sublayers". Each nested layer is
                // unwrapped to its "contents" object.
                JSONObject layersResources = subResource.optJSONObject("resources");
                if (layersResources != null) {
                    JSONArray layers = ClientUtil.toCollectionContentArray(layersResources.optJSONArray("layers"));
                    if (layers != null)
                        resource.put("layers", layers);
                }
            }
        }

        // Add the config
        resource.put("config", serviceConfig);

        // store ETag if available
        resource.put("etag", agsResponse.getETag());

        // This runs after "layers" is stored, so it reads the unwrapped contents. It maps the id
        // to the name, falling back to the id itself: a layer {"id": 3} with no name gives "3":
        // "3".
        JSONObject layerNames = new JSONObject();
        JSONArray layers = resource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                layerNames.put(String.valueOf(layer.optLong("id")), layer.optString("name", String.valueOf(layer
                        .optLong("id"))));
            }
        }
        resource.put("layerNames", layerNames);

        return resource;
    }

    @Override
    public String getExtensionType() {
        return EXTENSION_NAME;
    }

    /**
     * The prefix keeps these entries apart from "naserver:" entries for the same service name in
     * the shared cache.
     */
    private String mobileServiceCacheKey() {
        return "mobileserver:" + serviceName;
    }

}
