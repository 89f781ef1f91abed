package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ags.AGSInput;

/**
 * @exclude a simple helper class used to facilitate service access. The service client provides a simple onsite proxy
 *          to a remote service. Its only responsibility is to manage the details of handling a request. Instances of
 *          this are obtained by calling service factory methods.
 * 
 */
public abstract class ServiceClient {
	public abstract String getServiceName();

	public abstract String getServiceType();

	public abstract String getCapabilities();

	public String getExtensionType() {
		return null;
	}
	
	protected JSONObject getServiceConfig(){
		return null;
	}
	
	/**
	 * Sets only non-null values on the builder, so its null checks never fire for these and the
	 * request defaults stay in place.
	 */
	public AGSResponse handleRequest(String resourceName, String operationName, JSONObject params, AGSInput input){
		
		AGSRequest.Builder builder = new AGSRequest.Builder();
		
		String capabilities = this.getCapabilities();
		if (capabilities != null) builder.capabilities(capabilities);
		if (resourceName != null) builder.resourceName(resourceName);
		if (operationName != null) builder.operationName(operationName);
		if (params != null) builder.operationInput(params);
		
		String extensionType = this.getExtensionType();
		if (extensionType != null) builder.extensionName(extensionType);
		
        // A null input is replaced by an AGSInput built with its defaults.
        input = input == null ? new AGSInput.Builder().build() : input;

		UserRoles userRoles = input.getUserRoles();
        if(userRoles != null) builder.userRoles(userRoles);
		
		String requestId = input.getRequestId();
        if (requestId != null) builder.requestId(requestId);
        
        String orginalRequestUrl = input.getOrginalRequestUrl();
        if(orginalRequestUrl != null) builder.orginalRequestUrl(orginalRequestUrl);
        
        String envProperties=input.getEnvProperties();
        if(envProperties != null)builder.envProperties(envProperties);

		// These three are passed without a null guard, unlike the values above.
		builder.outputFormat(input.getOutputFormat())
		.requestProperties(input.toRequestProperties())
		.requestContextUrl(input.getRequestContextUrl());
		
		
		AGSRequest request = builder.build();
		return request.handleRequest(this.getServiceName(), this.getServiceType());
	}
	
	/**
	 * A case-insensitive match anywhere in the capabilities string. The capability argument is
	 * read as a regular expression, not as literal text.
	 */
	public boolean supportsCapability(String capability){
		String capabilities = this.getCapabilities();
		return (capabilities != null) && capabilities.matches("(?i).*" + capability + ".*");
	}

}
