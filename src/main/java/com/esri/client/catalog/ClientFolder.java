package com.esri.client.catalog;

/**
 * @exclude A folder of the server's catalog, as a connector gives it.
 */
public interface ClientFolder {
}
