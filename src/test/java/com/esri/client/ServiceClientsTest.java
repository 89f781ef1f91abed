/*
 * Checks each service client type against one service of the test site, reading the resources,
 * item info, capabilities, ETags, max ages and cache entries that the clients derive from that
 * service's JSON. registerSite runs once before the tests, and the site's lastRequest shows what a
 * client sent, such as an extension name, a view id, a context URL or operation params. Several
 * clients are checked both on a service with full data and on one without cache info or with an
 * unknown layer, to show the null or fallback value they give. Some checks lean on the shared
 * CacheFactory cache, whose entries outlive a single test.
 */
package com.esri.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.adserver.AnalyticQueryServiceClient;
import com.esri.client.cache.CacheFactory;
import com.esri.client.geocodeserver.GeocodeServiceClient;
import com.esri.client.geodataserver.GeodataServiceClient;
import com.esri.client.geoenrichment.GeoEnrichmentLegacyServiceClient;
import com.esri.client.geoenrichment.GeoEnrichmentServiceClient;
import com.esri.client.geometry.GeometryServiceClient;
import com.esri.client.globeserver.GlobeServiceClient;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.client.mobileserver.MobileServiceClient;
import com.esri.client.naserver.NetworkServiceClient;
import com.esri.client.ogcserver.OGCFeatureServiceClient;
import com.esri.client.relationalcatalogserver.RelationalCatalogServiceClient;
import com.esri.client.symbolserver.SymbolServiceClient;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service clients, each over a service of the tests' site.
 */
public class ServiceClientsTest {
	/**
	 * Kept so tests can read the last request that reached a service.
	 */
	private static TestSite site;

	@BeforeClass
	public static void registerSite() {
		site = TestSite.register();
	}

	@Test
	public void analyticQueryServiceClient() throws Exception {
		AnalyticQueryServiceClient client = new AnalyticQueryServiceClient("Test/Analytics");
		// asked first, the resource is fetched as the service's own type, which stays
		assertEquals("Query", client.getResource().toResponseJson().getString("capabilities"));
		assertEquals("AnalyticQueryServer", client.getServiceType());
		// The service resource and the item info both give the service's name as its title.
		assertEquals("Analytics", client.ADServiceResource().getString("name"));
		assertEquals("Analytics", client.getItemInfo().getString("title"));
		assertTrue(client.hasStaticData());
		assertEquals("Query", client.getCapabilities());

		// A second getResource still gives the same capabilities, an empty resources array and the
		// same service type, so the first call left the client in a consistent state.
		com.esri.arcgis.discovery.json.JSONObject resource = client.getResource().toResponseJson();
		assertEquals(0, resource.getJSONArray("resources").length());
		assertEquals("Query", resource.getString("capabilities"));
		assertEquals("AnalyticQueryServer", client.getServiceType());
	}

	@Test
	public void geocodeServiceClient() throws Exception {
		GeocodeServiceClient client = new GeocodeServiceClient("Test/Places");
		// The single-line address field comes from the geocode service's root JSON.
		assertEquals("SingleLine", client.geocodeServiceResource().getJSONObject("singleLineAddressField").getString("name"));
		// With no ETag of its own, the service ETag is the hash of root.json's bytes.
		assertEquals(TestSite.hashOf("Test/Places.GeocodeServer/rest/root.json"), client.getServiceETag());
		assertEquals("Geocode,Suggest", client.getCapabilities());
		// suggest matches Suggest in the list Geocode,Suggest, so the check ignores case;
		// ReverseGeocode is not in the list at all.
		assertTrue(client.supportsCapability("suggest"));
		assertFalse(client.supportsCapability("ReverseGeocode"));
	}

	@Test
	public void geodataServiceClient() throws Exception {
		GeodataServiceClient client = new GeodataServiceClient("Test/Replicas");
		assertEquals("SDE.DEFAULT", client.geodataServiceResource().getString("defaultWorkingVersion"));
		assertEquals(TestSite.hashOf("Test/Replicas.GeoDataServer/rest/root.json"), client.getServiceETag());
		assertEquals("Query,Replication", client.getCapabilities());
		// Reading the resource leaves an entry in the shared cache under geodataserver: followed
		// by the service name.
		assertNotNull("not cached", CacheFactory.getCache().get("geodataserver:Test/Replicas"));
	}

	@Test
	public void geoEnrichmentLegacyServiceClient() {
		GeoEnrichmentLegacyServiceClient client = new GeoEnrichmentLegacyServiceClient("Test/EnrichLegacy");
		// The legacy client reports GeoEnrichmentServer as its type, and unlike the other clients
		// here its service ETag is null rather than a hash.
		assertEquals("GeoEnrichmentServer", client.getServiceType());
		assertEquals("Enrich,Report", client.getCapabilities());
		assertNull(client.getServiceETag());
	}

	@Test
	public void geoEnrichmentServiceClient() {
		// The enrich operation goes through handleRequest on the service root, and the population
		// comes back inside the first result's value.
		AGSResponse response = new GeoEnrichmentServiceClient("Test/Enrich").handleRequest("", "enrich", null, null);
		assertEquals(1200, response.toResponseJson().getJSONArray("results").getJSONObject(0).getJSONObject("value")
				.optLong("population"));
		// The recorded request shows the capabilities string the client sends for this service.
		assertEquals("execute;execute", site.lastRequest().getCapabilities());
	}

	@Test
	public void geometryServiceClient() {
		// The no-argument and null-name constructors both fall back to a default geometry service,
		// while a named one reads that service's own description.
		assertEquals("Default geometry", new GeometryServiceClient().geometryserverResource().getString("serviceDescription"));
		assertEquals("Default geometry", new GeometryServiceClient(null).geometryserverResource().getString("serviceDescription"));
		assertEquals("Shapes", new GeometryServiceClient("Test/Shapes").geometryserverResource().getString("serviceDescription"));
	}

	@Test
	public void ogcFeatureServiceClient() {
		OGCFeatureServiceClient client = new OGCFeatureServiceClient("Test/Rivers");
		// The first call reaches the service, with OGCFeatureServer as the extension name on the
		// recorded request.
		AGSResponse response = client.ogcHandleRequest("Test/Rivers", "collections", "", null, null);
		assertEquals("rivers", response.toResponseJson().getJSONArray("collections").getJSONObject(0).getString("id"));
		// The same arguments give back the same response object, so the response is cached.
		assertSame(response, client.ogcHandleRequest("Test/Rivers", "collections", "", null, null));
		assertEquals("OGCFeatureServer", site.lastRequest().getExtensionName());

		JSONObject limit = new JSONObject("{\"limit\": 1}");
		// Params are part of the cache key, so a limit gives a new response, and the same params
		// object reaches the service.
		assertNotSame(response, client.ogcHandleRequest("Test/Rivers", "collections", "", limit, null));
		assertSame(limit, site.lastRequest().getOperationInput());
	}

	@Test
	public void ogcFeatureServiceClientGivesNullForAFailedRequestAndCachesNothing() {
		OGCFeatureServiceClient client = new OGCFeatureServiceClient("Test/NoRivers");
		// A failing request gives null, and nothing is stored under the key made of extension
		// name, service name, resource, empty operation and null params, so a later call asks the
		// service again.
		assertNull(client.ogcHandleRequest("Test/NoRivers", "collections", "", null, null));
		assertNull(CacheFactory.getCache().get("OGCFeatureServer:Test/NoRivers:collections::null"));
	}

	@Test
	public void gpServiceClient() {
		// The second argument is a request context URL, which reaches the connector on the
		// recorded request.
		GPServiceClient client = new GPServiceClient("Test/Buffer", "http://localhost/arcgis");
		assertEquals("esriExecutionTypeAsynchronous", client.gpServiceResource().getString("executionType"));
		// getTask finds a task by a name with spaces and parentheses and returns its JSON, whose
		// name field differs from the name asked for.
		assertEquals("BufferPoints", client.getTask("Buffer Points").getString("name"));
		assertEquals("ClipLines", client.getTask("Clip (Lines)").getString("name"));
		assertTrue(client.isAsyncService());
		assertTrue(client.supportsExtension("wpsserver"));
		assertEquals("http://localhost/arcgis", site.lastRequest().getRequestContextUrl());

		// A partial task name, a null name, an unlisted extension and an empty extension name all
		// give null or false instead of throwing.
		assertNull(client.getTask("Clip"));
		assertNull(client.getTask(null));
		assertFalse(client.supportsExtension("KMLServer"));
		assertFalse(client.supportsExtension(""));
	}

	@Test
	public void knowledgeServiceClient() {
		KnowledgeServiceClient client = new KnowledgeServiceClient("Test/Graph");
		assertEquals("Query,Applyedits", client.getCapabilities());
		// The max age is returned as a string.
		assertEquals("600", client.getServiceMaxAge());
		// The capabilities come from the config object inside the knowledge server resource.
		assertEquals("Query,Applyedits", client.knowledgeServerResource().getJSONObject("config").getString("capabilities"));
	}

	@Test
	public void networkServiceClient() {
		NetworkServiceClient client = new NetworkServiceClient("Test/Streets");
		assertEquals("Streets", client.networkServiceResource().getString("description"));
		// networkLayersResource gives two layers; getNetworkLayer looks one up by name and gives
		// null for a name not among them.
		assertEquals(2, client.networkLayersResource().length());
		assertEquals("esriNAServerRouteLayer", client.getNetworkLayer("route").getString("layerType"));
		assertNull(client.getNetworkLayer("Service Area"));
	}

	@Test
	public void relationalCatalogServiceClient() throws Exception {
		// With an empty list, the client answers for the catalog service itself.
		RelationalCatalogServiceClient client = new RelationalCatalogServiceClient("Test/Catalog", Collections.emptyList());
		// The json form gives serviceName, description, currentVersion and an empty capabilities
		// string.
		com.esri.arcgis.discovery.json.JSONObject json = client.resource("json");
		assertEquals("Test/Catalog", json.getString("serviceName"));
		assertEquals("Sales tables", json.getString("description"));
		assertEquals(11.3, json.optDouble("currentVersion"), 0);
		assertEquals("", json.getString("capabilities"));
		// The html form instead gives capabilities as an array of named objects.
		assertEquals("[{\"name\":\"entities\"}]", client.resource("html").getJSONArray("capabilities").toString());
		assertEquals("Sales", client.itemInfo().getString("title"));
		// itemInfo is served on its own and is not left inside serviceConfig.
		assertFalse("itemInfo stays in the config", client.serviceConfig().has("itemInfo"));
		// getCapabilities gives Query even though the json resource's capabilities string is
		// empty.
		assertEquals("Query", client.getCapabilities());
		assertTrue(client.hasStaticData());
		assertEquals(0, client.getResource().toResponseJson().getJSONArray("resources").length());
	}

	@Test
	public void symbolServiceClient() {
		SymbolServiceClient client = new SymbolServiceClient("Test/Symbols");
		assertEquals("Arrows", client.symbolserverResource().getJSONArray("symbolSets").getString(0));
		// The max age is a string, as for the knowledge service.
		assertEquals("3600", client.getServiceMaxAge());
	}

	@Test
	public void imageServiceClient() throws Exception {
		ImageServiceClient client = new ImageServiceClient("Test/Elevation");
		assertEquals(3857, client.imageServiceResource().getJSONObject("spatialReference").optLong("wkid"));
		assertEquals(1, client.rasterAttributeTable().getJSONArray("features").length());
		// Cache storage format and tile image extension come from the service's cache info.
		assertEquals("esriMapCacheStorageModeCompact", client.getCacheStorageFormat());
		assertEquals("jpg", client.getTileImageExtension());
		// Full and initial extents are given in geographic coordinates.
		assertEquals(-180, client.getGeogFullExtent().optLong("xmin"));
		assertEquals(-90, client.getGeogInitialExtent().optLong("xmin"));
		assertTrue(client.isCached());
		assertTrue(client.supportsExtension("wcsserver"));
		assertFalse(client.supportsExtension("KMLServer"));
		// The names keep their case, while supportsExtension above matched wcsserver in lower
		// case.
		assertEquals("[\"WCSServer\",\"WMSServer\"]", client.getSupportedExtensionNames().toString());
		assertEquals("Elevation", client.getItemInfo().getString("title"));
		assertEquals(TestSite.hashOf("Test/Elevation.ImageServer/rest/root.json"), client.getServiceETag());

		// The second constructor argument is a view id, sent to the service as viewId in the
		// operation input.
		ImageServiceClient view = new ImageServiceClient("Test/Elevation", "v1");
		assertEquals(3857, view.imageServiceResource().getJSONObject("spatialReference").optLong("wkid"));
		assertEquals("v1", site.lastRequest().getOperationInput().getString("viewId"));

		// tiled, but with no cache info
		ImageServiceClient uncached = new ImageServiceClient("Test/Relief");
		// The geographic extent is still found, but the tile image extension is null.
		assertEquals(-180, uncached.getGeogFullExtent().optLong("xmin"));
		assertNull(uncached.getTileImageExtension());
	}

	@Test
	public void mobileServiceClient() throws Exception {
		MobileServiceClient client = new MobileServiceClient("Test/Field");
		assertEquals("Field", client.mobileServiceResource().getString("description"));
		// getLayer finds a layer by its id, and getLayerName gives its name.
		assertEquals("Valves", client.getLayer(4).getString("name"));
		assertEquals("Valves", client.getLayerName(4));
		// getLayerNames maps each layer id, as a string key, to its name.
		assertEquals("{\"0\":\"Hydrants\",\"4\":\"Valves\"}", client.getLayerNames().toString());
		// The mobile client's ETag is hashed from MobileServer.json, not from root.json.
		assertEquals(TestSite.hashOf("Test/Field.MapServer/rest/MobileServer.json"), client.getServiceETag());
		assertNull(client.getLayer(9));
	}

	@Test
	public void globeServiceClient() {
		GlobeServiceClient client = new GlobeServiceClient("Test/Earth");
		assertEquals("Mixed", client.globeServiceResource().getJSONObject("tileInfo").getString("format"));
		assertEquals("Imagery", client.getLayer(2).getString("name"));
		assertEquals("Imagery", client.getLayerName(2));
		// The folder name joins the layer name and id with an underscore.
		assertEquals("Imagery_2", client.getLayerFolderName(2));
		assertEquals("mixed", client.getTileImageExtension());
		assertEquals("esriMapCacheStorageModeExploded", client.getCacheStorageFormat());
		assertEquals(-180, client.getGeogFullExtent().optLong("xmin"));
		assertEquals(-90, client.getGeogInitialExtent().optLong("xmin"));
		// The spatial reference domain is read alongside the extents.
		assertEquals(-400, client.getSpatialReferenceDomain().optLong("xmin"));

		// For an unknown id, getLayer gives null, while getLayerName and getLayerFolderName fall
		// back to the id as a string.
		assertNull(client.getLayer(7));
		assertEquals("7", client.getLayerName(7));
		assertEquals("7", client.getLayerFolderName(7));

		// tiled, but with no cache info
		GlobeServiceClient uncached = new GlobeServiceClient("Test/Moon");
		// As for the image service, the extent is still found while the tile image extension is
		// null.
		assertEquals(-180, uncached.getGeogFullExtent().optLong("xmin"));
		assertNull(uncached.getTileImageExtension());
	}
}
