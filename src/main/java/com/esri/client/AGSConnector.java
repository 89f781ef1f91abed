package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.catalog.License;

import java.util.Map;

/**
 * @exclude <p>
 *          A connector provides behavior used to interact with the core server level discover & catalog
 *          functionality, and acts as a router to forward requests to one or more services.
 */
public interface AGSConnector {
	/**
	 * userRoles and options are handed to the connector together with folderId, so one folder id
	 * can give different listings for different callers.
	 */
	public ClientFolder getFolder(String folderId, UserRoles userRoles, Map<String,String> options);
	
	/**
	 * AGSRequest.handleRequest and AGSSchemaRequest.getSchema both call this with the same service
	 * name and type pair to reach the target service.
	 */
	public AGSService getService(String serviceName, String serviceType);
	
	public JSONObject getServiceConfig(String serviceName, String serviceType, String extensionName);

	public void close();

	public boolean isClosed();
	
	public License.LicenseMode getLicenseLevel();
	
	public JSONObject getIteminfo(String serviceName, String serviceType);

	public JSONObject getDataStore(String dataStoreID);

	public JSONObject getDataStoreManifest(String dataStoreID);

}
