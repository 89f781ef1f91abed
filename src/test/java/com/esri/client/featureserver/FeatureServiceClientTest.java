/*
 * Checks FeatureServiceClient on Test/Trails: its resource, layers, item info, extents, ETag and
 * capabilities, and layerImage, which gives the picture symbol of a layer's renderer whose url
 * equals the given image hash. The null cases show each way a lookup can fail, and a negative
 * layer id is refused with an exception.
 */
package com.esri.client.featureserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.client.TestSite;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeatureServiceClientTest {
	private static final FeatureServiceClient trails = new FeatureServiceClient("Test/Trails");

	@BeforeClass
	public static void registerSite() {
		TestSite.register();
	}

	@Test
	public void answersFromTheServiceConfigItemInfoAndResource() throws Exception {
		assertEquals("Trails", trails.featureServiceResource().getString("serviceDescription"));
		assertEquals("Shelters", trails.getLayer(1).getString("name"));
		// Layer ids need not be consecutive: here 0, 1, 3 and 5.
		assertEquals("{\"0\":\"Trailheads\",\"1\":\"Shelters\",\"3\":\"Paths\",\"5\":\"Inspections\"}",
				trails.getLayerNames().toString());
		assertEquals("Inspections", trails.getLayerName(5));
		assertEquals("Trails", trails.getItemInfo().getString("title"));
		assertEquals(-10, trails.getGeogFullExtent().optLong("xmin"));
		assertEquals(-5, trails.getGeogInitialExtent().optLong("xmin"));
		// The ETag is the hash of FeatureServer.json's bytes.
		assertEquals(TestSite.hashOf("Test/Trails.MapServer/rest/FeatureServer.json"), trails.getServiceETag());
		assertEquals("Query,Editing", trails.getCapabilities());
		assertEquals("bb11", trails.layerImage(0, "bb11").getString("url"));
	}

	@Test
	public void layerImageIsAPictureSymbolOfTheLayersRenderer() {
		// The picture symbol found for layer 1 is a fill symbol.
		assertEquals("esriPFS", trails.layerImage(1, "cc22").getString("type"));
		// Each lookup here gives null: a non-picture symbol, an unknown hash, a hash of another
		// layer, a layer without a renderer, an unknown layer.
		assertNull("not a picture symbol", trails.layerImage(0, "aa00"));
		assertNull("unknown hash", trails.layerImage(0, "ffff"));
		assertNull("another layer's hash", trails.layerImage(1, "bb11"));
		assertNull("no renderer", trails.layerImage(3, "bb11"));
		assertNull("unknown layer", trails.layerImage(9, "bb11"));
		assertNull(trails.getLayer(9));
	}

	/**
	 * A negative layer id throws IllegalArgumentException instead of giving null.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void layerImageRefusesANegativeLayerId() {
		trails.layerImage(-1, "bb11");
	}
}
