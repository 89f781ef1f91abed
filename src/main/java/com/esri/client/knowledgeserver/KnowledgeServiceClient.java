/*
 * Describes a Knowledge Graph service to the client framework. Its data comes from one aggregated
 * JSON object, fetched once and memoized per instance through a shared cache. That object holds
 * three parts: the service config under "config", the item info under "itemInfo", and the
 * "contents" of a request issued with the service's own capabilities under
 * "knowledgeGraphService". Capabilities, the graph resource and the cache max-age are all read
 * from this object, which the first read builds.
 */
package com.esri.client.knowledgeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

/**
 * ServiceClient for an ArcGIS Knowledge service.
 */
public class KnowledgeServiceClient extends ServiceClient {
	
    private static final String CACHE_CONTROL_MAX_AGE = "cacheControlMaxAge";
	private static final String CONFIG = "config";
	private static final String KNOWLEDGE_GRAPH_SERVICE = "knowledgeGraphService";
	private static final String ITEM_INFO = "itemInfo";
	private static final String SERVICE_TYPE = "KnowledgeGraphServer";
    private final String serviceName;
	/**
	 * Filled by the first call to getAggregatedResource and reused for the life of the instance.
	 */
	private JSONObject _aggregateResource;

    /**
     * Constructs a {@code KnowledgeServiceClient} object.
     *
	 * @param serviceName The service name (REST resource name)
     */
    public KnowledgeServiceClient(String serviceName) {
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
        // Capabilities come from the nested "config" part and default to an empty string when the
        // key is absent.
        JSONObject config = getAggregatedResource().optJSONObject(CONFIG);
        return config.optString("capabilities", ""); //$NON-NLS-1$
    }

    /**
     * Returns the knowledgeGraphService resource, or the whole aggregated
     * resource when it has none.
     *
     * @return The Knowledge Server resource
     */

    public JSONObject knowledgeServerResource() {
		// When the request yielded no "knowledgeGraphService" object, callers get the whole
		// aggregated resource instead.
		JSONObject knowledgeGraphService = getAggregatedResource().optJSONObject(KNOWLEDGE_GRAPH_SERVICE);
		if (knowledgeGraphService == null) {
			return getAggregatedResource();
		} else {
			return knowledgeGraphService;
		}
    }


    /**
     * Builds the aggregate in a fixed order: the service config must be fetched first, because its
     * capabilities string configures the request whose "contents" become the graph service part.
     * That extra request runs only on a cache miss.
     */
    public JSONObject getAggregatedResource() {
		if (_aggregateResource != null) {
			return _aggregateResource;
		}
		String cacheKey = knowledgeServiceCacheKey();
		_aggregateResource = ClientUtil.passThruCache(cacheKey, () -> {
			JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
			JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
			AGSResponse agsResponse = new AGSRequest.Builder().capabilities(serviceConfig.optString("capabilities", "")).build()
					.handleRequest(serviceName, SERVICE_TYPE);
			return new JSONObject().put(CONFIG, serviceConfig).put(ITEM_INFO, itemInfo)
					.put(KNOWLEDGE_GRAPH_SERVICE, agsResponse.toResponseJson().optJSONObject("contents"));
		});

		return _aggregateResource;
	}
    
    private String knowledgeServiceCacheKey() {
        // For a service named MyGraph the key is "KnowledgeGraphServer:MyGraph".
        return SERVICE_TYPE + ":" + this.getServiceName();
	}
    
	/**
	 * The service config takes priority. For example, if "config" has cacheControlMaxAge "60", the
	 * result is "60" even when the graph service part has another value. The graph service part is
	 * consulted only when the config has no value. If neither part has one, the result is null.
	 */
	public String getServiceMaxAge() {
		String cacheControlMaxAge = null;
		JSONObject serviceConfig = getAggregatedResource().optJSONObject(CONFIG);
		if (serviceConfig != null && serviceConfig.has(CACHE_CONTROL_MAX_AGE)) {
			cacheControlMaxAge = serviceConfig.optString(CACHE_CONTROL_MAX_AGE, null);
		}

		if (cacheControlMaxAge == null) {
			serviceConfig = getAggregatedResource().optJSONObject(KNOWLEDGE_GRAPH_SERVICE);
			if (serviceConfig != null && serviceConfig.has(CACHE_CONTROL_MAX_AGE)) {
				cacheControlMaxAge = serviceConfig.optString(CACHE_CONTROL_MAX_AGE, null);
				return cacheControlMaxAge;
			}
		}
		return cacheControlMaxAge;
	}

}
