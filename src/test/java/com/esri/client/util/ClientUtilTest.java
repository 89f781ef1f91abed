/*
 * Tests the static helpers of ClientUtil and the file and stream reads and writes of IOUtil.
 * passThruCache keeps values between calls, so each test uses its own "test:" keys so that no test
 * can see another's values. One test calls toDateString from four threads to check that the
 * formatted strings stay the same under concurrent use. The remaining tests fix input and output
 * pairs for JSON checks, conversions, service names, MIME types and user names.
 */
package com.esri.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ClientException;
import com.esri.client.UserRoles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUtilTest {
	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards. Only the IOUtil test uses
	 * it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void passThruCacheKeepsWhatItCreated() throws Exception {
		Object created = new Object();
		// The first call runs the supplier and keeps its result under the key. The second call
		// with that key returns the same instance without running its supplier, which would fail
		// the test.
		assertSame(created, ClientUtil.passThruCache("test:created", () -> created));
		assertSame(created, ClientUtil.passThruCache("test:created", () -> {
			throw new AssertionError("called although cached");
		}));

		// A null result is not kept, so the next call with the same key runs its supplier and
		// returns "later".
		assertNull(ClientUtil.passThruCache("test:none", () -> null));
		assertEquals("later", ClientUtil.passThruCache("test:none", () -> "later"));
	}

	@Test
	public void passThruCacheWrapsCheckedExceptions() {
		IOException cause = new IOException("disk");
		// A checked exception thrown by the supplier comes out as a ClientException with it as the
		// cause. An unchecked one passes through unchanged, and a null key gives a
		// NullPointerException.
		try {
			ClientUtil.passThruCache("test:failing", () -> {
				throw cause;
			});
			fail("no exception");
		} catch (ClientException e) {
			assertSame(cause, e.getCause());
		}
		try {
			ClientUtil.passThruCache("test:unchecked", () -> {
				throw new IllegalStateException("state");
			});
			fail("no exception");
		} catch (IllegalStateException expected) {
		}
		try {
			ClientUtil.passThruCache(null, () -> "value");
			fail("no exception");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void checksOfJsonBooleansAndEmptiness() {
		// Whitespace and newlines around the text are accepted, but only an object counts: the
		// array "[1]" gives false.
		assertTrue(ClientUtil.isJsonString(" {\"a\":\n1} "));
		assertFalse(ClientUtil.isJsonString("[1]"));
		// A member set to JSON null reads back as JSONObject.NULL, which counts as null. An empty
		// string does not.
		assertTrue(ClientUtil.isJSONNull(new JSONObject("{\"a\": null}").opt("a")));
		assertFalse(ClientUtil.isJSONNull(""));
		// "FALSE" gives false despite a true default, so case is ignored. "yes" is not read as a
		// boolean and gives the default, true here and false on the line below.
		assertTrue(ClientUtil.bool("yes", true));
		assertFalse(ClientUtil.bool("FALSE", true));
		assertFalse(ClientUtil.bool("yes", false));
		assertTrue(ClientUtil.bool((Boolean) null, true));
		assertTrue(ClientUtil.isEmptyString("  "));
		assertTrue(ClientUtil.isEmptyArray(new String[0]));
		assertTrue(ClientUtil.isEmptyCollection(Collections.emptyList()));
		// A null array counts as empty, while [0] does not, even though its only element is zero.
		assertTrue(ClientUtil.isEmptyJSONArray(null));
		assertFalse(ClientUtil.isEmptyJSONArray(new JSONArray("[0]")));
	}

	@Test
	public void conversions() {
		assertEquals("[1,2]", ClientUtil.intToJsonArray(new int[] { 1, 2 }).toString());
		assertNull(ClientUtil.intToJsonArray(null));
		// 86400000 ms is exactly one day after the epoch, formatted in UTC. Zero gives null, and
		// the Object overload parses a numeric string but gives null for a non-numeric one.
		assertEquals("1970/01/02 00:00:00 UTC", ClientUtil.toDateString(86400000L));
		assertNull(ClientUtil.toDateString(0L));
		assertEquals("1970/01/02 00:00:00 UTC", ClientUtil.toDateString((Object) "86400000"));
		assertNull(ClientUtil.toDateString((Object) "tomorrow"));
		// Elements are joined with ", " in their string forms, and an empty array gives the
		// fallback text.
		assertEquals("a, 2, true", ClientUtil.jsonArrayToCSV(new JSONArray("[\"a\", 2, true]"), "none"));
		assertEquals("none", ClientUtil.jsonArrayToCSV(new JSONArray(), "none"));
		// Only an element that is an object holding a "contents" object is kept, and the inner
		// object replaces it. Here {"id": 2} and 3 are dropped.
		assertEquals("[{\"id\":1}]",
				ClientUtil.toCollectionContentArray(new JSONArray("[{\"contents\": {\"id\": 1}}, {\"id\": 2}, 3]")).toString());
	}

	@Test
	public void dateStringsOfConcurrentCalls() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> sameDates = new ArrayList<Future<Boolean>>();
		for (int t = 1; t <= 4; t++) {
			// 3723000 ms is 1 h 2 min 3 s, so the four times differ in every field from year to
			// second. For example, t = 1 gives 40003723000.
			long utcTime = t * 40000000000L + t * 3723000L;
			// The expected string is formatted on the test thread before any task starts. Each
			// task then repeats the call 5000 times and compares against it.
			String expected = ClientUtil.toDateString(utcTime);
			sameDates.add(threads.submit(() -> {
				for (int i = 0; i < 5000; i++)
					if (!expected.equals(ClientUtil.toDateString(utcTime)))
						return false;
				return true;
			}));
		}
		// shutdown lets the submitted tasks finish. get waits for each one and rethrows anything a
		// task threw.
		threads.shutdown();
		for (Future<Boolean> sameDate : sameDates)
			assertTrue(sameDate.get());
	}

	@Test
	public void namesAndMimeTypes() {
		// A blank folder gives the service name alone, and getTrueServiceName drops a folder
		// prefix.
		assertEquals("Facilities/Parks", ClientUtil.getFullyQualifiedServiceName("Facilities", "Parks"));
		assertEquals("Parks", ClientUtil.getFullyQualifiedServiceName(" ", "Parks"));
		assertEquals("Parks", ClientUtil.getTrueServiceName("Facilities/Parks"));
		assertEquals("Parks", ClientUtil.getTrueServiceName("Parks"));
		// "PNG32" and "jpg" map to their image types and "jpgpng" gives null. An unlisted format
		// such as "webp" gives application/octet-stream.
		assertEquals("image/png", ClientUtil.getImageMimeType("PNG32"));
		assertEquals("image/jpeg", ClientUtil.getImageMimeType("jpg"));
		assertNull(ClientUtil.getImageMimeType("jpgpng"));
		assertEquals("application/octet-stream", ClientUtil.getImageMimeType("webp"));
		// The text up to and including "::" is dropped, a plain name is kept, and null roles give
		// an empty string.
		assertEquals("ann", ClientUtil.getLoggedInUsername(new UserRoles().setUserName("portal::ann")));
		assertEquals("bob", ClientUtil.getLoggedInUsername(new UserRoles().setUserName("bob")));
		assertEquals("", ClientUtil.getLoggedInUsername(null));
	}

	@Test
	public void ioUtilWritesAndReadsFilesAndStreams() throws Exception {
		File file = new File(folder.getRoot(), "data.bin");
		// (byte) i wraps every 256, so all byte values from -128 to 127 occur, each about 78 times
		// across the 20000 bytes.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		IOUtil.writeToFile(data, file.getPath());
		assertArrayEquals(data, IOUtil.readFromFile(file));
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8),
				IOUtil.readFromStream(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
	}
}
