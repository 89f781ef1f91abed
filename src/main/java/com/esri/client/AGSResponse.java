package com.esri.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.util.ClientUtil;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * @exclude A very simple container class, holding the results from some arbitrary service, or
 *          by a connector used to route requests to a service.
 * 
 */
public final  class AGSResponse {
	/**
	 * Shared fallbacks returned when the body is missing or fails to parse.
	 */
	private static JSONObject EMPTY_JSON_OBJECT  = new JSONObject();
	private static JSONArray EMPTY_JSON_ARRAY_OBJECT = new JSONArray();
	private byte[] response;
	private JSONObject _jsonResponse;
	private JSONArray _jsonArrayResponse;
	/**
	 * Starts empty, so getETag and isErrorResponse never see null here.
	 */
	private JSONObject responseProperties = new JSONObject();
	
	private AGSResponse(){}
		
	public byte[] getResponse() {
		return this.response;
	}
	
	/**
	 * Assume that the data returned from this response can be parsed as json.
	 * Most connector/service implementations will return json.
	 */
	public JSONObject toResponseJson(){
		if(this.response == null)
			return EMPTY_JSON_OBJECT;
		
		// The parsed object is cached. A parse failure caches the empty object, so later calls
		// neither retry nor log again.
		if(this._jsonResponse != null)
			return this._jsonResponse;
		
		try{
			this._jsonResponse = new JSONObject( new String(this.response, "utf-8") );
		} catch (Exception e){
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e );
			this._jsonResponse = EMPTY_JSON_OBJECT;
		} 
		return this._jsonResponse;
	}
	
	/**
	 * Assume that the data returned from this response can be parsed as json Array.
	 */
	public JSONArray toResponseJSONArray(){
		if(this.response == null)
			return EMPTY_JSON_ARRAY_OBJECT;
		
		// Cached apart from the object form, so the same bytes can be read both ways.
		if(this._jsonArrayResponse != null)
			return this._jsonArrayResponse;
		
		try{
			this._jsonArrayResponse = new JSONArray( new String(this.response, "utf-8") );
		} catch (Exception e){
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e );
			this._jsonArrayResponse = EMPTY_JSON_ARRAY_OBJECT;
		} 
		return this._jsonArrayResponse;
	}
	/**
	 * Note: this object is returned by reference.
	 */
	public JSONObject getResponseProperties(){
		return this.responseProperties;
	}
	
	/**
	 * Get the ETag, if one was included with this response. 
	 */
	public String getETag(){
		// A stored "ETag" property wins. Otherwise it falls back to the hex of the body's array
		// hash; an empty body gives "1".
		String etag = this.responseProperties.optString("ETag", null);
		if(etag != null) return etag;
		return this.response == null ? null : Integer.toHexString(Arrays.hashCode(this.response) );
	}
	
	/**
	 * An error only when a "Success" property is present and reads false. A missing key counts as
	 * success.
	 */
	public boolean isErrorResponse(){
		if(this.responseProperties.has("Success"))
			return ! this.responseProperties.optBoolean("Success", true);
		else
			return false;
	}
	
	
	public static AGSResponse newInstance(byte[] response, String responseProperties){
		AGSResponse agsResponse = new AGSResponse();
		agsResponse.response = response;
		// A properties string that fails to parse is logged, and the response keeps its empty
		// properties object.
		if(!ClientUtil.isEmptyString(responseProperties)){
			try{
				agsResponse.responseProperties = new JSONObject(responseProperties);
			} catch (Exception e){
				ClientUtil.logger().log(Level.SEVERE, "9007$ERROR_CREATING_JSON_OBJECT_RESPONSE_PROPERTIES", new Object[] { responseProperties} );
			}
		}
		
		return agsResponse;
	}
	

}
