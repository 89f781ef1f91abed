/*
 * Serves one extension of a named service: its schema and configuration are fetched together,
 * merged into one JSON object and memoized on the instance. Incoming HTTP requests go to the
 * inherited ServiceClient handler, with extra handling for streams. A single StreamManager shared
 * by every instance tells a stream response part, which is only read and answered with null, apart
 * from a stream request. A stream request gets a fresh request id and its original URL on the
 * input before normal handling.
 */
package com.esri.client.exts;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.StreamManager;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;
import com.esri.client.util.ClientUtil;

import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtensionClient extends ServiceClient {
	private String serviceName;
	private String serviceType;
	private String extensionName;
	/**
	 * Holds the schema and config under keys "schema" and "config"; it stays null until the first
	 * getSchema, getConfig or getCapabilities call.
	 */
	private JSONObject _aggregatedExtension;
	
	/**
	 * Static, so all ExtensionClient instances share the same stream bookkeeping across requests.
	 */
	private static StreamManager streamManager = new StreamManager();
	
	public ExtensionClient(String serviceName, String serviceType, String extensionName) {
		// extensionName may be null; only the service name and type are required.
		if(serviceName == null || serviceType == null) 
			throw new NullPointerException("serviceName|serviceType cannot be null.");		
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.extensionName = extensionName;
	}
	
	private JSONObject getAggregatedExtension() {
		// Returns the value kept from an earlier call, so ClientUtil.passThruCache and its loader
		// run again only while the field is still null.
		if(_aggregatedExtension != null) return _aggregatedExtension;		
		final String cacheKey = extensionCacheKey();
		// The loader makes two remote calls, one for this extension's service configuration and
		// one for its schema, and stores them under the keys that getSchema and getConfig read.
		_aggregatedExtension = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = 
					AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType, extensionName);
				AGSSchemaRequest schemaRequest = AGSSchemaRequest.newInstance(extensionName);
				AGSSchemaResponse schemaResponse = 
					AGSConnectorFactory.getConnector().getService(serviceName, serviceType).getSchema(schemaRequest);
				JSONObject aggregatedExtension = new JSONObject();
				aggregatedExtension.put("schema", schemaResponse.toResponseJson());
				aggregatedExtension.put("config", serviceConfig);
				return aggregatedExtension;
			}
		});
		
		return _aggregatedExtension;
	}

	public JSONObject getSchema() {
		return getAggregatedExtension().optJSONObject("schema");
	}

	public JSONObject getConfig() {
		return getAggregatedExtension().optJSONObject("config");
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getExtensionType() {
		return extensionName;
	}

	public String getCapabilities() {
		JSONObject config = getConfig();
		// A missing config or a missing capabilities entry both give an empty string, never null.
		return config != null ? config.optString("capabilities", "") : "";
	}
	
    private String extensionCacheKey() {
		// For service "svc", type "MapServer" and extension "ext" the key is
		// "extensions:svc:MapServer:ext"; a null extension name appears as "null".
		return "extensions:" + serviceName + ":" + serviceType + ":" + extensionName;
	}
	
	public AGSResponse handleRequest(HttpServletRequest request,
									 HttpServletResponse response,
									 String resourceName, 
									 String operationName, 
									 JSONObject params,
									 AGSInput input) throws Exception {
		
		//check if the request is a stream merge request 
        String streamRequestID = streamManager.isStreamResponse(request);
    	if (streamRequestID != null){
    		streamManager.readFromRequest(streamRequestID, request);
    		// A stream part only feeds data into the manager, so no response object is produced
    		// for it.
    		return null;
    	}
    	
		boolean isStreamRequest = streamManager.isStreamRequest(request);
		String uuid = null;
    	if (isStreamRequest){
    		// A random id tags the input so that later stream parts can be linked to the stream
    		// written to this response.
    		uuid = UUID.randomUUID().toString();
    		input.setRequestId(uuid); 
    		String reqUrl = request.getRequestURL().toString();
    		if (request.getQueryString() != null){
    			reqUrl = reqUrl+"?"+request.getQueryString();
    		}
    		input.setOriginalRequestUrl(reqUrl);
    		// The response is handed to the stream manager before the request is processed by the
    		// inherited handler.
    		streamManager.writeToResponse(uuid, response);
    	}

		AGSResponse agsResponse = super.handleRequest(resourceName, operationName, params, input);
		//check for end of merge sub request stream, then do nothing,else output the final response back
		if (isStreamRequest && streamManager.awaitIfMergeInProgress(uuid, 0L, null)){
			return null;
		}
		return agsResponse;
	}
    

}
