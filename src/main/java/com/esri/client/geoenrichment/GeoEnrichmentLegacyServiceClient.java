/*
 * Describes a legacy GeoEnrichment service to the client framework. Capabilities and the etag are
 * read from one aggregated JSON object, fetched once and memoized in the instance. Building that
 * object merges the service configuration with the item info fetched from the connector. The
 * object also goes through a shared cache keyed by service name, so other instances for the same
 * service can reuse it.
 */
package com.esri.client.geoenrichment;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * ServiceClient for an ArcGIS GeoEnrichment service.
 */
public class GeoEnrichmentLegacyServiceClient extends ServiceClient {
    private final String serviceName;
    /**
     * Resolved once, when the class loads, by looking up a CLSID-style string through the type
     * manager; every instance shares the result.
     */
    private static String SERVICE_TYPE = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.GeoEnrichmentServer");
    /**
     * Stays null until the first read of the capabilities or the etag fills it.
     */
    private JSONObject _aggregatedResource;

    /**
     * Constructs a {@code GeoEnrichmentLegacyServiceClient} object.
     *
     * @param serviceName The service name (REST resource name)
     */
    public GeoEnrichmentLegacyServiceClient(String serviceName) {
        super();
        if (serviceName == null)
            throw new NullPointerException("serviceName");
        this.serviceName = serviceName;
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
        JSONObject config = getAggregatedResource();
        // A missing capabilities key yields an empty string, not null.
        return config.optString("capabilities", ""); //$NON-NLS-1$
    }

    public String getServiceETag() {
        // Returns null when the configuration carries no etag.
        return getAggregatedResource().optString("etag", null);
    }

    /**
     * Checks the instance field first, then the shared cache. Only on a cache miss does it call
     * the connector twice: once for the service config and once for the item info. The item info
     * is then stored in the config under "itemInfo".
     */
    private JSONObject getAggregatedResource() {
        if (_aggregatedResource != null)
            return _aggregatedResource;
        String cacheKey = serviceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() { 
            @Override
            public JSONObject call() throws Exception {
                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, getExtensionType());
                JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
                serviceConfig.put("itemInfo", itemInfo);
                return serviceConfig;
            }
        });
        return _aggregatedResource;
    }

    private String serviceCacheKey() {
        // For a service named MyService the key is "ge:MyService".
        return "ge:" + serviceName;
    }
}
