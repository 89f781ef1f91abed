/*
 * Describes one request and dispatches it to a service. A nested Builder fills a single private
 * AGSRequest field by field, and build() hands that object out and locks the builder.
 * handleRequest then looks up the target service through the connector registered in
 * AGSConnectorFactory and passes itself to that service. Fields start with defaults (empty
 * strings, an empty JSON object, "json" output), so a request built with no setters has non-null
 * values except userRoles, extensionName, requestId and envProperties.
 */
package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.util.ClientUtil;

/**
 * @exclude A very simple container class, describing an incoming request to handle by some arbitrary service, or
 *          by a connector used to route requests to a service.
 * 
 */
public final class AGSRequest {
	/**
	 * Shared default for operationInput and requestProperties; every request that never sets them
	 * holds this same instance.
	 */
	private static JSONObject EMPTY_JSON_OBJECT = new JSONObject();
	private String capabilities = "";
	private String requestContextUrl = "";
	private String originalRequestUrl = "";
	/**
	 * No default: stays null unless the builder's userRoles is called.
	 */
	private UserRoles userRoles;
	private String resourceName = "";
	private String operationName = "";
	private JSONObject operationInput = EMPTY_JSON_OBJECT;
	/**
	 * Output format is "json" when the builder's outputFormat is never called.
	 */
	private String outputFormat = "json";
	private JSONObject requestProperties = EMPTY_JSON_OBJECT;
	private String extensionName;
	/**
	 * requestId and envProperties are the only fields whose setters skip the throwNPEIfNull call,
	 * so null can be set explicitly as well as left as the default.
	 */
	private String requestId = null;
	private String envProperties = null;

	/**
	 * Private so instances come only from Builder.
	 */
	private AGSRequest() {
	}

	public String getCapabilities() {
		return this.capabilities;
	}

	public String getRequestContextUrl() {
		return this.requestContextUrl;
	}

	public String getOrginalRequestUrl() {
		return this.originalRequestUrl;
	}
	public UserRoles getUserRoles() {
		return this.userRoles;
	}

	public String getResourceName() {
		return this.resourceName;
	}

	public String getOperationName() {
		return this.operationName;
	}

	public JSONObject getOperationInput() {
		return this.operationInput;
	}

	public String getOutputFormat() {
		return this.outputFormat;
	}

	public JSONObject getRequestProperties() {
		return this.requestProperties;
	}

	public String getExtensionName() {
		return this.extensionName;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public String getEnvProperties() {
		return this.envProperties;
	}

	/**
	 * Resolves the service by name and type through the connector in AGSConnectorFactory, which
	 * throws IllegalStateException if none has been set, then passes this request to the service
	 * and returns its response as is.
	 */
	public AGSResponse handleRequest(String serviceName, String serviceType) {
		ClientUtil.logger().finest("Handling request: (" + serviceName + ", " + serviceType + ")");
		AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, serviceType);
		ClientUtil.logger().finest("Got Service: (" + serviceName + ", " + serviceType + ")");
		AGSResponse response = service.handleRequest(this);
		ClientUtil.logger().finest("Got Response: (" + serviceName + ", " + serviceType + ")");
		return response;
	}

	/**
	 * Single-use: it wraps one AGSRequest created up front, each setter writes straight into it,
	 * and build() returns that same object.
	 */
	public final static class Builder {
		private final AGSRequest instance;
		private boolean built = false;

		public Builder() {
			instance = new AGSRequest();
		}

		public Builder capabilities(String capabilities) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(capabilities);
			this.instance.capabilities = capabilities;
			return this;
		}

		public Builder resourceName(String resourceName) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(resourceName);
			this.instance.resourceName = resourceName;
			return this;
		}

		public Builder requestContextUrl(String requestContextUrl) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(requestContextUrl);
			this.instance.requestContextUrl = requestContextUrl;
			return this;
		}

		public Builder orginalRequestUrl(String orginalRequestUrl) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(orginalRequestUrl);
			this.instance.originalRequestUrl = orginalRequestUrl;
			return this;
		}

		public Builder requestId(String requestId) {
			this.checkBuilt();
			this.instance.requestId = requestId;
			return this;
		}
		
		public Builder envProperties(String envProperties){
			this.checkBuilt();
			this.instance.envProperties = envProperties;
			return this;
		}

		public Builder userRoles(UserRoles userRoles) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(userRoles);
			this.instance.userRoles = userRoles;
			return this;
		}

		public Builder operationName(String operationName) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(operationName);
			this.instance.operationName = operationName;
			return this;
		}

		public Builder operationInput(JSONObject operationInput) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(operationInput);
			this.instance.operationInput = operationInput;
			return this;
		}

		public Builder outputFormat(String outputFormat) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(outputFormat);
			this.instance.outputFormat = outputFormat;
			return this;
		}

		public Builder requestProperties(JSONObject requestProperties) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(requestProperties);
			this.instance.requestProperties = requestProperties;
			return this;
		}

		public Builder extensionName(String extensionName) {
			this.checkBuilt();
			ClientUtil.throwNPEIfNull(extensionName);
			this.instance.extensionName = extensionName;
			return this;
		}

		/**
		 * Marks the builder built once checkBuilt passes, so a second build() or any later setter
		 * throws IllegalStateException.
		 */
		public AGSRequest build() {
			this.checkBuilt();
			this.built = true;
			return this.instance;
		}

		/**
		 * Every setter and build() call this first, so a rejected call leaves the already built
		 * request unchanged.
		 */
		private void checkBuilt() {
			if (this.built)
				throw new IllegalStateException("Cannot modify object after it has already been built.");
		}
	}

}
