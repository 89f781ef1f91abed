/*
 * Checks that SceneServiceCacheResponse exposes an Apache HttpClient response's length, type,
 * ETag, body stream and close, and that parseJSONResponse turns a JSON body into a JSONObject.
 * Each test builds its responses in memory with BasicHttpResponse, so no server is contacted. A
 * mocked CloseableHttpResponse shows that closing the wrapper closes the wrapped response. The
 * parsing test expects the members _id, created and expires to be removed while the node's own
 * members stay.
 */
package com.esri.client.sceneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.esri.arcgis.discovery.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class SceneServiceCacheResponseTest {
	/**
	 * One node whose _id, created and expires members the parsing test expects to be removed,
	 * beside id and level that stay.
	 */
	private static final String NODE = "{\"_id\": \"n1\", \"created\": 1, \"expires\": 2, \"id\": \"root\", \"level\": 0}";

	/**
	 * The Content-Type header is set on the message as well as on the entity, because
	 * BasicHttpResponse does not copy an entity's type into its headers.
	 */
	private static HttpResponse httpResponse(String body) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		response.setHeader("Content-Type", "application/json");
		return response;
	}

	@Test
	public void givesTheCachedResponse() throws Exception {
		HttpResponse http = httpResponse(NODE);
		http.setHeader("ETag", "\"7f\"");
		SceneServiceCacheResponse response = new SceneServiceCacheResponse(http);
		// NODE is all ASCII, so its char count equals the UTF-8 byte length that the StringEntity
		// reports.
		assertEquals(NODE.length(), response.getContentLength());
		assertEquals("application/json", response.getContentType());
		// The ETag comes back with its quotes kept.
		assertEquals("\"7f\"", response.getETag());
		assertEquals(NODE, IOUtils.toString(response.asInputStream(), "UTF-8"));

		// Only the closeable interface has close, so a mock is used to see the call passed on.
		CloseableHttpResponse closeable = mock(CloseableHttpResponse.class);
		new SceneServiceCacheResponse(closeable).close();
		verify(closeable).close();
	}

	@Test
	public void givesNoETagOrStreamWhereThereIsNone() {
		// A 204 with no entity and no ETag header: both getters give null rather than throwing.
		HttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content");
		SceneServiceCacheResponse response = new SceneServiceCacheResponse(http);
		assertNull(response.getETag());
		assertNull(response.asInputStream());
	}

	@Test
	public void parsedJsonLeavesOutTheCouchDBMembers() {
		JSONObject node = SceneServiceCacheResponse.parseJSONResponse(httpResponse(NODE));
		assertEquals("root", node.getString("id"));
		assertFalse(node.has("_id"));
		assertFalse(node.has("created"));
		assertFalse(node.has("expires"));

		// as the client gives a gzip response once it has decompressed it
		HttpResponse decompressed = httpResponse(NODE);
		((StringEntity) decompressed.getEntity()).setContentEncoding("gzip");
		assertEquals("root", SceneServiceCacheResponse.parseJSONResponse(decompressed).getString("id"));
	}
}
