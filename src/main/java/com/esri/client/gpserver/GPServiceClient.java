/*
 * Loads a GPServer's config and response once into a merged JSON object holding the config, the
 * etag, the response contents under gpService and the tasks array. Capability, task, async and
 * extension queries are then answered from it. getAggregatedResource fetches the config first,
 * feeds its capabilities and the request context URL into an AGSRequest, runs it, and keeps the
 * reshaped result in a field for later calls.
 */
package com.esri.client.gpserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

public class GPServiceClient extends ServiceClient{

	private String serviceName;
	/**
	 * Passed to every AGSRequest built here; the constructor requires it to be non-null.
	 */
	private String requestContextUrl;
	private static String SERVICE_TYPE = "GPServer";
	public GPServiceClient(final String serviceName, final String requestContextUrl) {
		if (serviceName == null) {
			throw new NullPointerException("serviceName");
		}
		if (requestContextUrl == null) {
			throw new NullPointerException("requestContextUrl");
		}
		this.serviceName = serviceName;
		this.requestContextUrl = requestContextUrl;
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
		JSONObject config = getAggregatedResource().optJSONObject("config");
		// Reads the same config object as getServiceConfig; capabilities default to an empty
		// string when the key is absent.
		return config.optString("capabilities", "");
	}

	@Override
	protected JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}
	public String getServiceETag(){
		return getAggregatedResource().optString("etag", null);
	}
	public JSONObject gpServiceResource() {
		return getAggregatedResource().optJSONObject("gpService");
	}

	public boolean isAsyncService() {
		JSONObject gpService = getAggregatedResource().optJSONObject(
				"gpService");
		// True only when gpService exists and its executionType equals
		// esriExecutionTypeAsynchronous, ignoring case; a missing type becomes the empty string
		// and fails the match.
		return (gpService != null)
				&& gpService.optString("executionType", "").matches(
						"(?i)esriExecutionTypeAsynchronous");
	}
	
	/**
	 * Finds a task by exact, case-sensitive displayName. A null name, no stored tasks or no match
	 * all give null, and the first match wins.
	 */
	public JSONObject getTask(String taskName) {
		if (taskName == null) {
			return null;
		}
		JSONObject aggregatedResource = getAggregatedResource();
		JSONArray tasks = aggregatedResource.optJSONArray("tasks");
		if (ClientUtil.isEmptyJSONArray(tasks)) {
			return null;
		}
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i);
			if (taskName.equals(task.optString("displayName", ""))){
				return task;
			}
		}
		return null;
	}
	/**
	 * Cached merged object; once set, getAggregatedResource returns it without fetching again.
	 */
	private JSONObject _aggregatedResource;

	public JSONObject getAggregatedResource() {
		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}
		String cacheKey = gpServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey,
				new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws Exception {
						JSONObject serviceConfig = AGSConnectorFactory
								.getConnector().getServiceConfig(serviceName,
										SERVICE_TYPE, null);

						// Capabilities come from the config just fetched, so the config call must
						// come before building the request.
						AGSRequest agsRequest = new AGSRequest.Builder()
								.capabilities(
										serviceConfig.optString(
												"capabilities", ""))
								.requestContextUrl(requestContextUrl)
								.build();

						AGSResponse agsResponse = agsRequest.handleRequest(
								getServiceName(), SERVICE_TYPE);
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
		resource.put("gpService", response.optJSONObject("contents"));

		JSONArray resources = response.optJSONArray("resources");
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
			// Matches the tasks entry ignoring case and copies its contents.tasks array; a later
			// matching entry that has tasks replaces an earlier one.
			if (subResourceName.matches("(?i)tasks")) {
				JSONObject contents = subResource.optJSONObject("contents");
				if (contents != null) {
					JSONArray tasks = contents.optJSONArray("tasks");
					if (tasks != null) {
						resource.put("tasks", tasks);
					}
				}
			}
		}
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		return resource;
	}

	public boolean supportsExtension(String extensionType) {
		if (ClientUtil.isEmptyString(extensionType)) {
			return false;
		}
		// Extensions are read from the service config, not from the gpService contents.
		JSONArray allExtensions = getServiceConfig().optJSONArray(
				"allExtensions");
		if (ClientUtil.isEmptyJSONArray(allExtensions)) {
			return false;
		}
		for (int i = 0; i < allExtensions.length(); i++) {
			String type = allExtensions.getString(i);
			// extensionType is used as a case-insensitive regular expression that must match the
			// whole entry, so wps matches WPS but not WPSServer.
			if (type.matches("(?i)" + extensionType)) {
				return true;
			}
		}
		return false;
	}
	private String gpServiceCacheKey() {
		return "gpserver:" + getServiceName();
	}
}
