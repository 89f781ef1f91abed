/*
 * Runs a command-line demo that reads a site folder from the first argument, or from the relative
 * path stubs/site if none is given. It registers a SiteFolderConnector over that folder with
 * AGSConnectorFactory, then builds a feature service client and a geocode service client by
 * service name and prints what each returns.
 */
package com.esri.client.example;

import com.esri.arcgis.discovery.connector.SiteFolderConnector;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.geocodeserver.GeocodeServiceClient;

import java.io.File;

/**
 * Registers the stand-in connector over a site folder, and prints what clients give for services of it.
 */
public final class SiteExample {

	public static void main(String[] args) {
		File site = new File(args.length > 0 ? args[0] : "stubs/site");
		// This runs before either client is constructed.
		AGSConnectorFactory.setConnector(new SiteFolderConnector(site));

		FeatureServiceClient parks = new FeatureServiceClient("Portland/Parks");
		System.out.println("Portland/Parks (FeatureServer)");
		System.out.println("  title:          " + parks.getItemInfo().optString("title"));
		System.out.println("  capabilities:   " + parks.getCapabilities());
		System.out.println("  layer names:    " + parks.getLayerNames());
		System.out.println("  picture symbol: " + parks.layerImage(0, "6b1e3d0f"));

		GeocodeServiceClient streets = new GeocodeServiceClient("Portland/Streets");
		System.out.println("Portland/Streets (GeocodeServer)");
		System.out.println("  capabilities:   " + streets.getCapabilities());
		System.out.println("  resource:       " + streets.geocodeServiceResource());
	}
}
