/*
 * Holds a schema response as a string and parses it into a JSONObject on first request, caching
 * the result.
 */
package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.util.ClientUtil;

import java.util.logging.Level;

/**
 * @exclude
 * Provide a way to differentiate between schema responses and other responses.
 *
 */
public final class AGSSchemaResponse {
	private static JSONObject EMPTY_JSON_OBJECT = new JSONObject();
	private String response;
	private JSONObject _jsonResponse;

	private AGSSchemaResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return this.response;
	}

	/**
	 * A null response yields the shared empty object. Otherwise the first call parses and caches
	 * the result; a parse failure is logged and the shared empty object is cached, so later calls
	 * do not parse again.
	 */
	public JSONObject toResponseJson() {
		if (this.response == null)
			return EMPTY_JSON_OBJECT;

		if (this._jsonResponse != null)
			return this._jsonResponse;

		try {
			this._jsonResponse = new JSONObject(this.response);
		} catch (Exception e) {
			ClientUtil.logger().log(Level.SEVERE, "9008$ERROR_CREATING_JSON_OBJECT_SCHEMA_RESPONSE", e);
			this._jsonResponse = EMPTY_JSON_OBJECT;
		}
		return this._jsonResponse;
	}

	public static AGSSchemaResponse newInstance(String response) {
		return new AGSSchemaResponse(response);
	}
}
