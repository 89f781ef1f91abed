/*
 * Stand-in for ArcGIS Server, which hosts this library and hands it its connector, and can't be had here.
 * It answers from a site folder of plain JSON files (the README shows the layout) and runs no service.
 */
package com.esri.arcgis.discovery.connector;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnector;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.AGSService;
import com.esri.client.UserRoles;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.catalog.License;
import com.esri.client.util.ClientUtil;
import com.esri.client.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A connector over a site folder: services/(folder/)name.type/ holds a service's files, datastores/id/ a data
 * store's.
 */
public class SiteFolderConnector implements AGSConnector {
	private final File siteFolder;
	private boolean closed = false;

	public SiteFolderConnector(File siteFolder) {
		ClientUtil.throwNPEIfNull(siteFolder);
		this.siteFolder = siteFolder;
	}

	public ClientFolder getFolder(String folderId, UserRoles userRoles, Map<String, String> options) {
		return null;
	}

	public AGSService getService(String serviceName, String serviceType) {
		final File serviceFolder = serviceFolder(serviceName, serviceType);
		if (!serviceFolder.isDirectory())
			throw new IllegalArgumentException("Service not found: " + serviceName + "." + serviceType);
		return new AGSService() {
			public AGSResponse handleRequest(AGSRequest request) {
				StringBuilder path = new StringBuilder();
				for (String part : new String[] { request.getExtensionName(), request.getResourceName(),
						request.getOperationName() })
					if (!ClientUtil.isEmptyString(part))
						path.append(path.length() == 0 ? "" : "/").append(part);
				String fileName = "rest/" + (path.length() == 0 ? "root" : path) + ".json";
				byte[] answer = read(new File(serviceFolder, fileName));
				if (answer == null)
					return AGSResponse.newInstance(("{\"error\":{\"code\":404,\"message\":\"Not found: " + fileName
							+ "\"}}").getBytes(StandardCharsets.UTF_8), "{\"Success\": false}");
				return AGSResponse.newInstance(answer, "");
			}

			public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
				String extensionName = schemaRequest.getExtensionName();
				byte[] schema = read(new File(serviceFolder,
						ClientUtil.isEmptyString(extensionName) ? "schema.json" : extensionName + ".schema.json"));
				return AGSSchemaResponse.newInstance(schema == null ? null : new String(schema, StandardCharsets.UTF_8));
			}
		};
	}

	public JSONObject getServiceConfig(String serviceName, String serviceType, String extensionName) {
		return readJson(new File(serviceFolder(serviceName, serviceType), "config.json"));
	}

	public JSONObject getIteminfo(String serviceName, String serviceType) {
		return readJson(new File(serviceFolder(serviceName, serviceType), "iteminfo.json"));
	}

	public JSONObject getDataStore(String dataStoreID) {
		return readJson(new File(siteFolder, "datastores/" + dataStoreID + "/config.json"));
	}

	public JSONObject getDataStoreManifest(String dataStoreID) {
		return readJson(new File(siteFolder, "datastores/" + dataStoreID + "/manifest.json"));
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The stand-in grants no license level.
	 */
	public License.LicenseMode getLicenseLevel() {
		return null;
	}

	private File serviceFolder(String serviceName, String serviceType) {
		return new File(siteFolder, "services/" + serviceName + "." + serviceType);
	}

	private static JSONObject readJson(File file) {
		byte[] json = read(file);
		return json == null ? null : new JSONObject(new String(json, StandardCharsets.UTF_8));
	}

	/**
	 * @return The bytes of the file, or null if there is no such file
	 */
	private static byte[] read(File file) {
		if (!file.isFile())
			return null;
		try {
			return IOUtil.readFromFile(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
