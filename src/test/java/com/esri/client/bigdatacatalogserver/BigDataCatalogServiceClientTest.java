/*
 * Checks the big data catalog client on the Test/Lake service: with an empty path it gives the
 * service root, listing output templates and datasets, and with a dataset name it builds that
 * dataset's resource from the manifest, mapping its fields, geometry, spatial reference, time and
 * children. registerSite runs once before the tests. One check reads the manifest again after a
 * dataset resource is built, to show that building it did not change the manifest.
 */
package com.esri.client.bigdatacatalogserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.TestSite;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class BigDataCatalogServiceClientTest {

	@BeforeClass
	public static void registerSite() {
		TestSite.register();
	}

	@Test
	public void serviceRootListsOutputTemplatesAndDatasets() {
		// The second argument is a path below the service; an empty list gives the root.
		BigDataCatalogServiceClient client = new BigDataCatalogServiceClient("Test/Lake", Collections.emptyList());
		JSONObject resource = client.resource();
		assertEquals("lake1", resource.getString("dataStoreID"));
		assertEquals("[{\"name\":\"parquet\",\"title\":\"Parquet\"}]", resource.getJSONArray("outputTemplates").toString());
		// Each child gives its name and type, and a feature class also its geometry type.
		JSONObject trips = resource.getJSONArray("children").getJSONObject(0);
		assertEquals("trips", trips.getString("name"));
		assertEquals("featureClass", trips.getString("type"));
		assertEquals("esriGeometryPoint", trips.getString("geometryType"));
		assertEquals(11.4, resource.optDouble("currentVersion"), 0);

		// serviceConfig, itemInfo and manifest are each read on their own; the manifest lists one
		// dataset.
		assertEquals("lake1", client.serviceConfig().getString("dataStoreID"));
		assertEquals("Lake", client.itemInfo().getString("title"));
		assertEquals(1, client.manifest().getJSONArray("datasets").length());
	}

	@Test
	public void datasetShowsItsFieldsGeometryTimeAndChildren() {
		// A one-element path selects the trips dataset.
		JSONObject trips = new BigDataCatalogServiceClient("Test/Lake", Arrays.asList("trips")).resource();
		// Read through a new client, the manifest still types the first field as
		// esriFieldTypeBigInteger, while the dataset resource below gives esriFieldTypeInteger.
		assertEquals("manifest untouched", "esriFieldTypeBigInteger", new BigDataCatalogServiceClient("Test/Lake", Collections.emptyList())
				.manifest().getJSONArray("datasets").getJSONObject(0).getJSONObject("schema").getJSONArray("fields").getJSONObject(0).getString("type"));
		JSONArray fields = trips.getJSONArray("fields");
		// Of the schema's fields only id and ts remain.
		assertEquals("source fields of the geometry dropped", 2, fields.length());
		assertEquals("id", fields.getJSONObject(0).getString("name"));
		assertEquals("esriFieldTypeInteger", fields.getJSONObject(0).getString("type"));
		assertEquals("ts", fields.getJSONObject(1).getString("name"));
		assertEquals("featureClass", trips.getString("type"));
		assertEquals("esriGeometryPoint", trips.getString("geometryType"));
		assertEquals(4326, trips.getJSONObject("spatialReference").optLong("wkid"));
		// geometryType is given on the dataset itself, not inside its geometry object.
		assertFalse(trips.getJSONObject("geometry").has("geometryType"));
		assertEquals("instant", trips.getJSONObject("time").getString("timeType"));
		JSONArray children = trips.getJSONArray("children");
		// The three children are checked in order, tables and a feature class mixed.
		assertEquals("daily table", children.getJSONObject(0).getString("name") + " " + children.getJSONObject(0).getString("type"));
		assertEquals("stops featureClass", children.getJSONObject(1).getString("name") + " " + children.getJSONObject(1).getString("type"));
		assertEquals("notes table", children.getJSONObject(2).getString("name") + " " + children.getJSONObject(2).getString("type"));
	}

	@Test
	public void unknownDatasetHasNoResource() {
		// A path whose second part names no dataset gives a null resource rather than an error.
		assertNull(new BigDataCatalogServiceClient("Test/Lake", Arrays.asList("trips", "hourly")).resource());
	}
}
