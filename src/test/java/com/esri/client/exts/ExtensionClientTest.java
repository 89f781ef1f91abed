/*
 * Checks ExtensionClient on the ParcelSOE extension of the Test/Parcels map service, first for a
 * plain request and then for a streamed one. Servlet requests and responses are Mockito mocks, and
 * the helpers at the end wrap byte arrays so a test can read what the client writes out and feed
 * it a request body. In the stream test the request id set on the first call's input ties the
 * later part request to it, and the part's body ends up in the first call's output stream.
 */
package com.esri.client.exts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.esri.client.AGSResponse;
import com.esri.client.TestSite;
import com.esri.client.ags.AGSInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtensionClientTest {
	private static TestSite site;
	/**
	 * JUnit 4 builds a new test instance for each test, so each test gets its own client.
	 */
	private final ExtensionClient parcels = new ExtensionClient("Test/Parcels", "MapServer", "ParcelSOE");

	@BeforeClass
	public static void registerSite() {
		site = TestSite.register();
	}

	@Test
	public void answersAPlainRequestFromItsSchemaAndConfig() throws Exception {
		// The schema comes from the extension, and getCapabilities gives the same string as the
		// config.
		assertEquals("ParcelSOE", parcels.getSchema().getString("name"));
		assertEquals("GetParcel,FindParcels", parcels.getConfig().getString("capabilities"));
		assertEquals("GetParcel,FindParcels", parcels.getCapabilities());

		// Without a stream header, the request goes to the extension and its response is returned.
		AGSResponse response = parcels.handleRequest(mock(HttpServletRequest.class), mock(HttpServletResponse.class),
				"parcels", "find", null, new AGSInput.Builder().build());
		assertEquals("R1200", response.toResponseJson().getJSONArray("parcels").getJSONObject(0).getString("id"));
		assertEquals("ParcelSOE", site.lastRequest().getExtensionName());
	}

	@Test
	public void mergesAStreamedPartIntoTheResponseOfItsStreamRequest() throws Exception {
		HttpServletRequest streamRequest = mock(HttpServletRequest.class);
		// The X-Esri-Stream header marks this request as the start of a stream.
		when(streamRequest.getHeader("X-Esri-Stream")).thenReturn("true");
		// The request URL and query string are joined into the original request URL checked below.
		when(streamRequest.getRequestURL()).thenReturn(new StringBuffer("http://localhost/rest/parcels/find"));
		when(streamRequest.getQueryString()).thenReturn("f=json");
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		HttpServletResponse streamResponse = mock(HttpServletResponse.class);
		// Bytes that the client writes for the stream land in this buffer.
		when(streamResponse.getOutputStream()).thenReturn(outputStream(streamed));
		AGSInput input = new AGSInput.Builder().build();

		AGSResponse response = parcels.handleRequest(streamRequest, streamResponse, "parcels", "find", null, input);

		assertEquals("R1200", response.toResponseJson().getJSONArray("parcels").getJSONObject(0).getString("id"));
		// The client puts a request id on the caller's input; it is read back to address the part.
		String streamId = input.getRequestId();
		assertEquals(streamId, site.lastRequest().getRequestId());
		assertEquals("http://localhost/rest/parcels/find?f=json", site.lastRequest().getOrginalRequestUrl());

		HttpServletRequest part = mock(HttpServletRequest.class);
		// The part header carries the stream's id, and its body is read from the input stream.
		when(part.getHeader("X-Esri-Stream-Part")).thenReturn(streamId);
		when(part.getInputStream()).thenReturn(inputStream("{\"part\": 1}"));
		AGSResponse partResponse = parcels.handleRequest(part, mock(HttpServletResponse.class), "parcels", "find",
				null, new AGSInput.Builder().build());
		// A part gets no response of its own; its body is written to the stream's output instead.
		assertNull(partResponse);
		assertEquals("{\"part\": 1}", streamed.toString("UTF-8"));
		// The last request carries the stream's id, so the part reached the service under it.
		assertSame("the part reached the service", streamId, site.lastRequest().getRequestId());
	}

	private static ServletOutputStream outputStream(ByteArrayOutputStream out) {
		// Writes each byte into the given buffer and reports ready, so the client can write
		// without a listener.
		return new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	private static ServletInputStream inputStream(String body) {
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		// Reads from the byte array and counts as finished once no bytes are left.
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
	}
}
