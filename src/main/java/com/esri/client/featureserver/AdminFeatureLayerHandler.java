/*
 * Declares the layer-level admin operations that a feature service backend must supply. Each
 * operation names its service by service name and folder name, returns its result as an org.json
 * JSONObject and may throw any Exception, so callers must handle failures themselves.
 */
package com.esri.client.featureserver;

import org.json.JSONObject;

public interface AdminFeatureLayerHandler {
	JSONObject describeLayer(String serviceName, String folderName, int idx) throws Exception;

	/**
	 * The definition-editing methods take both a JSON post body and a form body, plus the index of
	 * the target layer; the interface leaves it to each implementation which body it reads.
	 */
	JSONObject addToDefinition(String serviceName, String folderName, String layerName, String requestId, String f,
			boolean returnMessage, String token, JSONObject postBody, int idx, JSONObject formBody, String pretty)
			throws Exception;

	JSONObject updateDefinition(String serviceName, String folderName, String layerName, String requestId, String f,
			boolean returnMessage, String token, String id, JSONObject postBody, int idx, JSONObject formBody,
			String pretty) throws Exception;

	JSONObject deleteFromDefinition(String serviceName, String folderName, String layerName, String requestId,
			String f, boolean returnMessage, String token, JSONObject postBody, int idx, JSONObject formBody,
			String pretty) throws Exception;

	/**
	 * async is a boxed Boolean, so callers may pass null as well as true or false.
	 */
	JSONObject views(String serviceName, String folderName, String layerName, int viewIndex, String f,
			Boolean async) throws Exception;

	JSONObject sources(String serviceName, String folderName, String layerName, int sourceIndex, String f,
			Boolean async) throws Exception;

	/**
	 * Unlike the other operations, truncate takes no layer name and selects its target only by
	 * index.
	 */
	JSONObject truncate(String serviceName, String folderName, int truncateIndex, Boolean async,
					Boolean force, String pretty) throws Exception;

}
