/*
 * Gives callers one entry point for both the service-level and layer-level admin handlers.
 */
package com.esri.client.featureserver;

public interface ServiceHandlers {

	AdminFeatureServiceHandler getAdminFeatureServiceHandler();
	
	AdminFeatureLayerHandler getAdminFeatureLayerHandler();
}
