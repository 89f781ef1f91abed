package com.esri.client.ags;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.UserRoles;
import com.esri.client.util.ClientUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @exclude A very simple container class, describing the caller's input to a request that a service client
 *          handles: who asks, and how the answer is to be given.
 * 
 */
public final class AGSInput {
	/**
	 * This field has no default, so it stays null unless the builder's userRoles is called.
	 */
	private UserRoles userRoles;
	private String requestId = null;
	private String originalRequestUrl = null;
	private String envProperties = null;
	private String outputFormat = "json";
	/**
	 * The builder stores the caller's map reference, not a copy, so later changes to that map show
	 * up in toRequestProperties.
	 */
	private Map<String, String> requestProperties = new HashMap<String, String>();
	/**
	 * Defaults to an empty string rather than null.
	 */
	private String requestContextUrl = "";

	/**
	 * Private so that instances come only from Builder.
	 */
	private AGSInput() {
	}

	public UserRoles getUserRoles() {
		return this.userRoles;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getOrginalRequestUrl() {
		return this.originalRequestUrl;
	}

	public void setOriginalRequestUrl(String originalRequestUrl) {
		this.originalRequestUrl = originalRequestUrl;
	}

	public String getEnvProperties() {
		return this.envProperties;
	}

	public String getOutputFormat() {
		return this.outputFormat;
	}

	public String getRequestContextUrl() {
		return this.requestContextUrl;
	}

	/**
	 * Gets the request properties as a JSON object, empty if none were set.
	 */
	public JSONObject toRequestProperties() {
		// A new object is built on each call, so edits to the result leave the stored map
		// unchanged.
		JSONObject properties = new JSONObject();
		for (Map.Entry<String, String> property : this.requestProperties.entrySet())
			properties.put(property.getKey(), property.getValue());
		return properties;
	}

	public final static class Builder {
		private final AGSInput instance;
		/**
		 * Becomes true on the first build, after which every setter and any further build throw
		 * IllegalStateException.
		 */
		private boolean built = false;

		public Builder() {
			instance = new AGSInput();
		}

		public Builder userRoles(UserRoles userRoles) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(userRoles);
			this.instance.userRoles = userRoles;
			return this;
		}

		public Builder requestId(String requestId) {
			this.checkBuilt();
			this.instance.requestId = requestId;
			return this;
		}

		public Builder orginalRequestUrl(String orginalRequestUrl) {
			this.checkBuilt();
			this.instance.originalRequestUrl = orginalRequestUrl;
			return this;
		}

		public Builder envProperties(String envProperties) {
			this.checkBuilt();
			this.instance.envProperties = envProperties;
			return this;
		}

		public Builder outputFormat(String outputFormat) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(outputFormat);
			this.instance.outputFormat = outputFormat;
			return this;
		}

		public Builder requestProperties(Map<String, String> requestProperties) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(requestProperties);
			this.instance.requestProperties = requestProperties;
			return this;
		}

		public Builder requestContextUrl(String requestContextUrl) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(requestContextUrl);
			this.instance.requestContextUrl = requestContextUrl;
			return this;
		}

		public AGSInput build() {
			this.checkBuilt();
			// The flag is set only after checkBuilt passes, so the first build succeeds and a
			// second one fails.
			this.built = true;
			return this.instance;
		}

		private void checkBuilt() {
			if (this.built)
				throw new IllegalStateException("Cannot modify object after it has already been built.");
		}
	}

}
