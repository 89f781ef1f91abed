package com.esri.client.symbolserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * This class represents a Symbol Utility Server. It can be used to access information about the service such as its
 * configuration and symbol service properties.
 * 
 */
public class SymbolServiceClient extends ServiceClient {

    /**
     * Reported by getServiceType as the type of this service.
     */
    private static final String SERVICE_TYPE = "SymbolServer";
    private String serviceName = "SymbolsUtility";
    private JSONObject _aggregateResource;

    public SymbolServiceClient() {
    }

    public SymbolServiceClient(String serviceName) {
        // A null name keeps the default "SymbolsUtility" instead of failing.
        if (serviceName != null) {
            this.serviceName = serviceName;
        }
    }

    /**
     * Returns the name of the SymbolServer service being referenced by this {@link SymbolServiceClient} instance.
     * 
     * @return the service name.
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * Returns the capabilities of the SymbolServer service being referenced by this {@link SymbolServiceClient}
     * instance.
     * 
     * @return always an empty string.
     */
    @Override
    public String getCapabilities() {
        return "";
    }

    public JSONObject getAggregatedResource() {
        if (_aggregateResource != null) {
            return _aggregateResource;
        }

        // The result is memoized on this instance and also shared through ClientUtil under a key
        // built from the service name, so clients using the same name can reuse one fetch.
        final String cacheKey = symbolServiceCacheKey();
        _aggregateResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws Exception {

                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(getServiceName(), SERVICE_TYPE, null);
                // Capabilities are requested as an empty string, the same value getCapabilities
                // reports.
                AGSRequest agsRequest = new AGSRequest.Builder().capabilities("").build();
                AGSResponse agsResponse = agsRequest.handleRequest(getServiceName(), SERVICE_TYPE);
                return toAggregatedResource(agsResponse, serviceConfig);
            }
        });
        return _aggregateResource;
    }

    /**
     * A JSON Object that has properties describing overall attributes of the SymbolServer service, as well the
     * properties of each symbol set within the service.
     */
    public JSONObject symbolserverResource() {
        return getAggregatedResource().optJSONObject("symbolService");
    }

    /**
     * Builds the two keys the getters read: "symbolService", taken from the response's "contents"
     * object, and "config".
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();
        resource.put("symbolService", response.optJSONObject("contents"));
        resource.put("config", serviceConfig);
        return resource;
    }

    /**
     * A JSON Object that has properties describing the server level configuration of the SymbolServer service.
     */
    @Override
    public JSONObject getServiceConfig() {
        return getAggregatedResource().optJSONObject("config");
    }

    public String getServiceMaxAge() {

        JSONObject serviceConfig = getServiceConfig();
        // With no configuration, or no "cacheControlMaxAge" in it, the max age falls back to
        // "86400" seconds, which is one day.
        if (serviceConfig == null)
            return "86400";
        else
            return serviceConfig.optString("cacheControlMaxAge", "86400");
    }

    private String symbolServiceCacheKey() {

        // For example, "symbolserver:SymbolsUtility" for the default name.
        return "symbolserver:" + getServiceName();
    }
}
