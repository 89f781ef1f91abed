/*
 * Exercises the core request path against the test site: a service client's handleRequest builds
 * an AGSRequest and hands it to the registered connector, and TestSite keeps that request so a
 * test can read back what reached the service. The tests also check AGSResponse's ETag, error and
 * parsing rules, schema requests for a service or one of its extensions, ClientProperties loading,
 * trimming and storing, and ClientFactory's one-time setting of client properties. registerSite
 * runs once before the tests, so every request they make goes through the recording site.
 */
package com.esri.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ags.AGSInput;
import com.esri.client.geocodeserver.GeocodeServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoreTest {
	/**
	 * Shared by all tests of the class; TestSite keeps only the latest request, so each test reads
	 * it right after its own call.
	 */
	private static TestSite site;

	@BeforeClass
	public static void registerSite() {
		site = TestSite.register();
	}

	@Test
	public void handleRequestRoutesTheCallersInputToTheService() {
		GeocodeServiceClient client = new GeocodeServiceClient("Test/Requests");
		// Every builder field is set so that each one can be checked below as carried into the
		// AGSRequest.
		AGSInput input = new AGSInput.Builder().userRoles(new UserRoles().setUserName("portal::ann"))
				.requestId("r-1").orginalRequestUrl("http://localhost/rest/find").envProperties("{\"locale\":\"fr\"}")
				.outputFormat("pjson").requestProperties(Collections.singletonMap("Referer", "http://localhost/app"))
				.requestContextUrl("http://localhost/arcgis").build();
		JSONObject params = new JSONObject("{\"SingleLine\": \"1 Main St\"}");

		// An empty resource name addresses the service root, and the operation name selects
		// findAddressCandidates.
		AGSResponse response = client.handleRequest("", "findAddressCandidates", params, input);

		assertEquals("1 Main St",
				response.toResponseJson().getJSONArray("candidates").getJSONObject(0).getString("address"));
		assertFalse(response.isErrorResponse());
		AGSRequest request = site.lastRequest();
		// The request carries the service's capabilities and no extension name, since it goes to
		// the service itself.
		assertEquals("Geocode", request.getCapabilities());
		assertNull(request.getExtensionName());
		assertEquals("findAddressCandidates", request.getOperationName());
		// The params object is passed on as the same instance, not a copy.
		assertSame(params, request.getOperationInput());
		assertEquals("portal::ann", request.getUserRoles().getUserName());
		assertEquals("r-1", request.getRequestId());
		assertEquals("http://localhost/rest/find", request.getOrginalRequestUrl());
		assertEquals("{\"locale\":\"fr\"}", request.getEnvProperties());
		assertEquals("pjson", request.getOutputFormat());
		// The request properties map arrives as a JSONObject, so the Referer header is read back
		// with getString.
		assertEquals("http://localhost/app", request.getRequestProperties().getString("Referer"));
		assertEquals("http://localhost/arcgis", request.getRequestContextUrl());
	}

	@Test
	public void handleRequestWithoutInputUsesTheDefaults() {
		// A null resource name, null params and a null input show the defaults the client fills
		// in.
		new GeocodeServiceClient("Test/Requests").handleRequest(null, "findAddressCandidates", null, null);

		AGSRequest request = site.lastRequest();
		// Without an input, output format becomes json, request properties an empty object,
		// context URL and resource name empty strings, while user roles and request id stay null.
		assertEquals("json", request.getOutputFormat());
		assertEquals("{}", request.getRequestProperties().toString());
		assertEquals("", request.getRequestContextUrl());
		assertEquals("", request.getResourceName());
		assertNull(request.getUserRoles());
		assertNull(request.getRequestId());
	}

	@Test
	public void responseGivesItsETagOrAHashOfTheBody() throws Exception {
		GeocodeServiceClient client = new GeocodeServiceClient("Test/Requests");
		// A response whose properties hold no ETag gives a hex hash of its body bytes; hashOf
		// hashes the service's root.json the same way, so the two match only if the bytes pass
		// through unchanged.
		assertEquals(TestSite.hashOf("Test/Requests.GeocodeServer/rest/root.json"),
				client.handleRequest("", "", null, null).getETag());

		// Here the properties carry an ETag, which is given instead of a hash; the body is a JSON
		// array, read with toResponseJSONArray.
		AGSResponse tagged = AGSResponse.newInstance("[1, 2]".getBytes(StandardCharsets.UTF_8), "{\"ETag\": \"v7\"}");
		assertEquals("v7", tagged.getETag());
		assertEquals(2, tagged.toResponseJSONArray().length());
		// No body and no properties give a null ETag rather than a hash.
		assertNull(AGSResponse.newInstance(null, null).getETag());
	}

	@Test
	public void responseOfAMissingResourceIsAnError() {
		// reverseGeocode has no resource on this service, so the answer is an error JSON with code
		// 404 and isErrorResponse is true.
		AGSResponse response = new GeocodeServiceClient("Test/Requests").handleRequest("", "reverseGeocode", null, null);
		assertTrue(response.isErrorResponse());
		assertEquals(404, response.toResponseJson().getJSONObject("error").optLong("code"));

		// A body that is not JSON, with Success true, is not an error; parsing it yields an empty
		// object and an empty array instead of throwing.
		AGSResponse notJson = AGSResponse.newInstance("<html/>".getBytes(StandardCharsets.UTF_8), "{\"Success\": true}");
		assertFalse(notJson.isErrorResponse());
		assertEquals("{}", notJson.toResponseJson().toString());
		assertEquals(0, notJson.toResponseJSONArray().length());

		// An empty properties string still gives a properties object that can be changed; setting
		// Success to false makes the response an error.
		AGSResponse failed = AGSResponse.newInstance(null, "");
		failed.getResponseProperties().put("Success", false);
		assertTrue(failed.isErrorResponse());
		// A second fresh response must not see that change, so each response owns its own
		// properties object.
		assertFalse("properties shared", AGSResponse.newInstance(null, "").isErrorResponse());
	}

	@Test
	public void schemaRequestReadsTheServiceOrExtensionSchema() {
		// With an extension name the schema request reads that extension's schema, without one the
		// service's own schema, and an unknown extension gives an empty JSON object.
		assertEquals("ParcelSOE", AGSSchemaRequest.newInstance("ParcelSOE").getSchema("Test/Parcels", "MapServer")
				.toResponseJson().getString("name"));
		assertEquals("Parcels",
				AGSSchemaRequest.newInstance().getSchema("Test/Parcels", "MapServer").toResponseJson().getString("name"));
		assertEquals("{}", AGSSchemaRequest.newInstance("NoSOE").getSchema("Test/Parcels", "MapServer").toResponseJson()
				.toString());
	}

	@Test
	public void clientPropertiesAreLoadedTrimmedAndStored() throws Exception {
		ClientProperties properties = new ClientProperties();
		// The spaces after fr show that loaded values are trimmed.
		properties.load(new ByteArrayInputStream("locale = fr  \ndateFormat=dd/MM/yyyy\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("fr", properties.getProperty("locale"));
		assertNull(properties.getProperty("timezone"));
		// The two-argument getProperty gives its default for an absent key.
		assertEquals("UTC", properties.getProperty("timezone", "UTC"));
		assertEquals("fr", properties.getAsMap().get("locale"));

		// After setProperty, store writes a stream that java.util.Properties reads back with the
		// new key.
		properties.setProperty("timezone", "CET");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		Properties stored = new Properties();
		stored.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("CET", stored.getProperty("timezone"));

		Properties replacement = new Properties();
		replacement.setProperty("locale", " de ");
		// setProperties replaces the whole set: timezone is gone, and the new value is trimmed, so
		// the default fr is not used.
		properties.setProperties(replacement);
		assertEquals("de", properties.getProperty("locale", "fr"));
		assertNull(properties.getProperty("timezone"));
	}

	@Test
	public void clientFactoryRefusesASecondSetOfClientProperties() {
		ClientProperties first = new ClientProperties();
		// ClientFactory holds static state, so this first set only succeeds if no earlier test of
		// the run has set client properties.
		ClientFactory.setClientProperties(first);
		try {
			// A second set throws IllegalStateException and leaves the first object in place.
			ClientFactory.setClientProperties(new ClientProperties());
			fail("a second set of client properties was taken");
		} catch (IllegalStateException expected) {
		}
		assertSame(first, ClientFactory.getClientProperties());

		ClientProperties helpLinks = new ClientProperties();
		// Help link properties are stored apart from the client properties and read back as the
		// same object.
		ClientFactory.setHelpLinkProperties(helpLinks);
		assertSame(helpLinks, ClientFactory.getHelpLinkProperties());
	}
}
