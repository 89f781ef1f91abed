package com.esri.client;

import com.esri.arcgis.discovery.connector.SiteFolderConnector;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The stand-in connector over the tests' site folder, registered as a caller registers it. It keeps the last
 * request that a service of it handled.
 */
public final class TestSite extends SiteFolderConnector {
	/**
	 * A relative path resolves against the working directory, so the tests must run from the
	 * project root.
	 */
	private static final File SITE_FOLDER = new File("src/test/resources/site");
	/**
	 * One instance serves every test class, so lastRequest holds the last request of any test.
	 */
	private static final TestSite instance = new TestSite();
	private AGSRequest lastRequest;

	private TestSite() {
		super(SITE_FOLDER);
	}

	public static TestSite register() {
		AGSConnectorFactory.setConnector(instance);
		return instance;
	}

	/**
	 * The ETag that a response without one of its own gives for a file of the site's services: a hash of its bytes.
	 */
	public static String hashOf(String serviceFile) throws Exception {
		// The hex form of Arrays.hashCode over the file's bytes.
		return Integer.toHexString(Arrays.hashCode(Files.readAllBytes(new File(SITE_FOLDER, "services/" + serviceFile).toPath())));
	}

	public AGSRequest lastRequest() {
		return lastRequest;
	}

	@Override
	public AGSService getService(String serviceName, String serviceType) {
		final AGSService service = super.getService(serviceName, serviceType);
		// Every service is wrapped so its requests are recorded before being passed on; schema
		// requests are not recorded.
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
