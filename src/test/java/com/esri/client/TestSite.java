package com.esri.client;

import com.esri.arcgis.discovery.connector.SiteFolderConnector;

import java.io.File;

/**
 * The stand-in connector over the tests' site folder, registered as a caller registers it. It keeps the last
 * request that a service of it handled.
 */
public final class TestSite extends SiteFolderConnector {
	private static final TestSite instance = new TestSite();
	private AGSRequest lastRequest;

	private TestSite() {
		super(new File("src/test/resources/site"));
	}

	public static TestSite register() {
		AGSConnectorFactory.setConnector(instance);
		return instance;
	}

	public AGSRequest lastRequest() {
		return lastRequest;
	}

	@Override
	public AGSService getService(String serviceName, String serviceType) {
		final AGSService service = super.getService(serviceName, serviceType);
		return new AGSService() {
			public AGSResponse handleRequest(AGSRequest request) {
				lastRequest = request;
				return service.handleRequest(request);
			}

			public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
				return service.getSchema(schemaRequest);
			}
		};
	}
}
