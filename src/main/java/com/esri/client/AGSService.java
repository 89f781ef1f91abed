package com.esri.client;

/**
 * @exclude A service provides the basic execution behavior allowing actual work to be peformed. Examples of a
 *          service are: a tile, a geocoder, a geometry service, etc. The service may be hosted locally as an
 *          extension, or a connector implementation used to route requests to remotely hosted service.
 * 
 */
public interface AGSService {
	/**
	 * AGSRequest.handleRequest passes itself here once the connector resolves this service by name
	 * and type.
	 */
	public AGSResponse handleRequest(AGSRequest request);
	
	public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest);
}
