package com.esri.client.geoenrichment;

import com.esri.client.ServiceClient;

import java.util.Objects;

/**
 * ServiceClient for an ArcGIS GeoEnrichment service.
 */
public class GeoEnrichmentServiceClient extends ServiceClient {
    /**
     * Plain type name, unlike the legacy client, which resolves its type through the type manager.
     */
    private static final String AGS_SERVICE_TYPE = "GeoEnrichmentServer";
    private final String serviceName;

    /**
     * Constructs a {@code GeoEnrichmentServiceClient} object.
     *
     * @param serviceName The service name (REST resource name)
     */
    public GeoEnrichmentServiceClient(String serviceName) {
        super();
        // A null name fails here with NullPointerException, before any field is set.
        Objects.requireNonNull(serviceName);
        this.serviceName = serviceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceType() {
        return AGS_SERVICE_TYPE;
    }

    @Override
    public String getCapabilities() {
    	// Fixed capability list, not read from the service configuration
        return "execute;execute";
    }
}
