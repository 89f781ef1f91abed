/*
 * Describes a relational catalog service to the client framework. The constructor fetches the
 * aggregated resource at once, so the connector lookup happens at construction time. It then
 * builds a summary resource holding the name, description, optional version and a single
 * "entities" capability. The aggregate is memoized per instance and in a shared cache. It keeps
 * the service config under "serviceConfig" and lifts any item info found inside that config to the
 * top level. Other methods read the config, item info, etag and static-data flag from this
 * aggregate.
 */
package com.esri.client.relationalcatalogserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Callable;

public class RelationalCatalogServiceClient extends ServiceClient {
	
	public static final String SERVICE_TYPE = "RelationalCatalogServer";
	public static final String EXTENION_NAME = "RelationalDataCatalogServer";
	public static final String RESOURCE = "resource";
	public static final String JSON = "json";
	public static final String SERVICE_CONFIG = "serviceConfig";
	public static final String ITEM_INFO = "itemInfo";

	public static final String CURRENT_VERSION = "currentVersion";
	public static final String NAME = "name";
	public static final String SERVICE_NAME = "serviceName";
	public static final String DESCRIPTION = "description";
	public static final String CAPABILITIES = "capabilities";
	public static final String OPERATIONS = "operations";
	public static final String COPYRIGHT = "copyrightText";
	/**
	 * Split on commas in the constructor, so this value yields one capability named "entities".
	 */
	public static final String RCS_CAPABILITIES = "entities";
	

	private String serviceName;
	private List<String> tokens;

	private JSONObject _aggregatedResource;

	/**
	 * Built once in the constructor and returned as-is by resource() for formats other than
	 * "json".
	 */
	private JSONObject _resource = null;

	public RelationalCatalogServiceClient(String serviceName, List<String> tokens) {
		this.tokens = tokens;
		if (serviceName == null)
			throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
		getAggregatedResource();
		if (_resource == null) {
			_resource = new JSONObject();
			// optDouble returns NaN when currentVersion is absent or not numeric, so the key is
			// added only for a real number.
			if (!Double.isNaN(serviceConfig().optDouble(CURRENT_VERSION))) {
				_resource.put(CURRENT_VERSION, serviceConfig().optDouble(CURRENT_VERSION));
			}
			_resource.put(NAME, serviceName);
			// getString requires the config to contain a description.
			_resource.put(DESCRIPTION, serviceConfig().getString(DESCRIPTION));
			// Manually add the relational catalog server entities capability
			JSONArray capabilities = new JSONArray();
			String caps[] = RCS_CAPABILITIES.split(",");
			for (String cap : caps) {
				capabilities.put(new JSONObject().put(NAME, cap));
			}
			_resource.put(CAPABILITIES, capabilities);
		}
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	public JSONObject resource(String format) {

		if (AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null) != null && format != null) {
			if (format.equals(JSON)) {
				JSONObject resource = new JSONObject();
				resource.put(SERVICE_NAME, _resource.getString(NAME));
				resource.put(DESCRIPTION, _resource.getString(DESCRIPTION));
				if (!Double.isNaN(_resource.optDouble(CURRENT_VERSION))) {
					resource.put(CURRENT_VERSION, _resource.optDouble(CURRENT_VERSION));
				}
				resource.put(COPYRIGHT, "");
				resource.put(CAPABILITIES, "");
				return resource;
			} else
				return _resource;
		}
		return _resource;
	}

	/**
	 * getJSONObject requires the aggregate to hold a "serviceConfig" entry.
	 */
	public JSONObject serviceConfig() {
		return getAggregatedResource().getJSONObject(SERVICE_CONFIG);
	}

	public JSONObject itemInfo() {
		return getAggregatedResource().optJSONObject(ITEM_INFO);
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
		return EXTENION_NAME;
	}

	@Override
	public String getCapabilities() {
		JSONObject config = serviceConfig();
		return config.optString(CAPABILITIES, ""); //$NON-NLS-1$
	}

	/**
	 * The item info is read from inside the service config itself rather than fetched separately.
	 * For a service named Catalog the cache key is "relationalcatalogserver:Catalog".
	 */
	private JSONObject getAggregatedResource() {
		if (_aggregatedResource != null)
			return _aggregatedResource;
		String cacheKey = serviceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
				JSONObject itemInfo = serviceConfig.optJSONObject(ITEM_INFO);
				return toAggregatedResource(serviceConfig, itemInfo);
			}
		});
		return _aggregatedResource;
	}

	private JSONObject toAggregatedResource(JSONObject serviceConfig, JSONObject itemInfo) {
		JSONObject aggregatedResource = new JSONObject();
		aggregatedResource.putOpt(SERVICE_CONFIG, serviceConfig);
		// When the item info is present, it is moved up to the top level and the "itemInfo" key is
		// removed from the config object.
		if (itemInfo != null) {
			aggregatedResource.putOpt(ITEM_INFO, itemInfo);
			serviceConfig.remove(ITEM_INFO);
		}
		return aggregatedResource;
	}

	public AGSResponse getResource() throws UnsupportedEncodingException {

		AGSResponse response = null;
		try {
			JSONObject agrResource = getAggregatedResource();
			// Insert the empty Resources
			agrResource.put("resources", new JSONArray());
			// Serialized as UTF-8 bytes. If encoding fails, the stack trace is printed and the
			// method returns null.
			byte dataBytes[] = agrResource.toString().getBytes("utf-8");
			response = AGSResponse.newInstance(dataBytes, "");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return response;
	}

	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject(ITEM_INFO);
	}

	private String serviceCacheKey() {
		return SERVICE_TYPE.toLowerCase() + ":" + serviceName; //$NON-NLS-1$
	}
	
	public boolean hasStaticData() {
		// Defaults to false when the config has no "hasStaticData" flag.
		return serviceConfig().optBoolean("hasStaticData", false);
	}
}
