package com.esri.client;

import com.esri.client.util.ClientUtil;

/**
 * @exclude A static registry used to hold a ClientProperties object which contains locale, iso-country, locale specific date formatting pattern , timezone
 *          and timezone offest etc.
 *          
 * 
 */
public final class ClientFactory {
	private static ClientProperties clientProperties = null;
	private static ClientProperties helpLinkProperties = null;

	/**
	 * May be set only once. A second call throws even with the same object, while a null argument
	 * leaves it unset so a later call still succeeds.
	 */
	public static void setClientProperties(ClientProperties clientProp) {
		if (ClientFactory.clientProperties != null)
			throw new IllegalStateException("Cache has already been set");
		ClientUtil.logger().finest("Client Properties registered ");
		ClientFactory.clientProperties = clientProp;
	}

	/**
	 * Returns null when nothing has been registered.
	 */
	public static ClientProperties getClientProperties() {
		if (clientProperties == null)
			ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
		return clientProperties;
	}
	
	private ClientFactory(){
		
	}
	public static ClientProperties getHelpLinkProperties() {
		if (helpLinkProperties == null)
			ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
		return helpLinkProperties;
	}

	/**
	 * Used to set up Help links
	 * @param helpLinkProperties
	 */		
	public static void setHelpLinkProperties(ClientProperties helpLinkProperties) {
		ClientUtil.logger().finest("Help Link Properties registered ");
		ClientFactory.helpLinkProperties = helpLinkProperties; 

	}
	
}
