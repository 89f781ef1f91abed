/*
 * Declares the service-level counterparts of the layer admin operations: describe, refresh,
 * delete, map-service generation, definition edits, views and sources. The definition edits
 * receive the definition as a String rather than a JSON body, together with a token, an id and a
 * form body.
 */
package com.esri.client.featureserver;

import org.json.JSONObject;

public interface AdminFeatureServiceHandler{

	JSONObject describe(String serviceName, String folderName) throws Exception;

	JSONObject refresh(String serviceName, String folderName) throws Exception;

	JSONObject delete(String serviceName, String folderName) throws Exception;
	
	JSONObject generateMapServiceDefinition(String serviceName, String folderName) throws Exception;
	
	/**
	 * All three definition edits share one parameter list, so an implementation tells them apart
	 * only by which method was called.
	 */
	JSONObject addToDefinition(String serviceName, String folderName, String layerName, String requestId, String f,
			String definition, boolean returnMessage, String token, String id, JSONObject formBody) throws Exception;
	
	JSONObject updateDefinition(String serviceName, String folderName, String layerName, String requestId, String f,
			String definition, boolean returnMessage, String token, String id, JSONObject formBody) throws Exception;
	
	JSONObject deleteFromDefinition(String serviceName, String folderName, String layerName, String requestId, String f,
			String definition, boolean returnMessage, String token, String id, JSONObject formBody) throws Exception;
	
	/**
	 * A token is passed in explicitly here, and async is boxed, so null is a legal argument.
	 */
	JSONObject views(String serviceName, String folderName, String layerName, String token,Boolean async) throws Exception;
	
	JSONObject sources(String serviceName, String folderName, String layerName, String token,Boolean async) throws Exception;

}
