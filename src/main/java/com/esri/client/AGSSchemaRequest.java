/*
 * Carries an optional extension name and asks a service for its schema: getSchema resolves the
 * service through the connector registered with AGSConnectorFactory and hands this request to that
 * service's getSchema.
 */
package com.esri.client;

import com.esri.client.util.ClientUtil;

public final class AGSSchemaRequest {
	private String extensionName;
	
	/**
	 * Leaves extensionName null; used by the no-argument newInstance.
	 */
	private AGSSchemaRequest(){}
	
	/**
	 * 
	 * @param extensionName - Extension type to read the schema from.
	 */
	private AGSSchemaRequest(String extensionName){
		this.extensionName = extensionName;
	}
	
	/**
	 * Can be empty for full schema
	 */
	public String getExtensionName() {
		return this.extensionName;
	}

	/**
	 * Throws IllegalStateException from getConnector if no connector has been registered; the
	 * service's response is returned as is.
	 */
	public AGSSchemaResponse getSchema(String serviceName, String serviceType) {
		ClientUtil.logger().finest("Get Schema: (" + serviceName + ", " + serviceType + ")");
		AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, serviceType);
		ClientUtil.logger().finest("Got Service: (" + serviceName + ", " + serviceType + ")");
		AGSSchemaResponse response = service.getSchema(this);
		ClientUtil.logger().finest("Got Response: (" + serviceName + ", " + serviceType + ")");
		return response;
	}

	public static AGSSchemaRequest newInstance(){
		return new AGSSchemaRequest();
	}

	
	public static AGSSchemaRequest newInstance(String extensionName){
		return new AGSSchemaRequest(extensionName);
	}
}
