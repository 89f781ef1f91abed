package com.esri.client.sceneserver;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Contract for reading scene-service metadata and cache content. Each SceneServiceCacheResponse it
 * returns wraps a live HTTP response, and the caller should call close() on it when done.
 */
public interface SceneServerCacheConnector {
    
    /**
     * Throws instead of returning a status, so callers can stop before any cache lookup.
     */
    public void validateIfServiceIsStarted(String serviceName) throws Exception;
    
    /**
     * Returns service description as JSON object
     * @param serviceName
     * @return 
     */
    public JSONObject getServiceDescription(String serviceName);
    
    public JSONObject getServiceDescriptionForSublayers(String serviceName, String layerId);
    
    public SceneServiceCacheResponse getNodePage(String folder, String serviceName, String layerId, String nodePageId);

    public SceneServiceCacheResponse getStats(String folder, String serviceName, String layerId, String statsId);

    public SceneServiceCacheResponse getStatsPCLSLayer(String folder, String serviceName, String layerId, String statsId);

    public SceneServiceCacheResponse getResource(String folder, String serviceName, String layerId, String resourceId);

    public SceneServiceCacheResponse getNode(String folder, String serviceName, String layerId, String nodeId);

    public SceneServiceCacheResponse getNodeShared(String folder, String serviceName, String layerId, String nodeId);

    public SceneServiceCacheResponse getFeature(String folder, String serviceName, String layerId, String nodeId, String featureId);

    /**
     * boolCompressed chooses between the compressed and uncompressed form of the geometry.
     */
    public SceneServiceCacheResponse getGeometry(String folder, String serviceName, String layerId, String nodeId, String geometryId, boolean boolCompressed);

    public SceneServiceCacheResponse getTexture(String folder, String serviceName, String layerId, String nodeId, String textureId);

    /**
     * Takes both an attribute id and an attribute name. boolCompressed works as in getGeometry.
     */
    public SceneServiceCacheResponse getAttribute(String folder, String serviceName, String layerId, String nodeId, String attributeId, String attributeName, boolean boolCompressed);

    public SceneServiceCacheResponse getVariable(String folder, String serviceName, String layerId, String variableName);

    /**
     * Returns portal item id
     * 
     * @param serviceName
     * @return 
     */
    public String getPortalServiceItemId(String serviceName);
    
    /**
     * Returns SceneServer config file as JSON
     * 
     * @param fileName
     * @param folderName
     * @return JSONObject
     */
    public JSONObject getSceneServerConfigFile(String fileName, String folderName);
    
    /**
     * Returns SceneServer config as JSON
     * 
     * @param folderName
     * @return JSONObject
     */
    public JSONObject getSceneServerConfig(String folderName);

    /**
     * Returns true if the scene is hosted by AGS Cloud Store
     *
     * @param serviceName
     * @return boolean
     */
    public boolean isCloudStore(String serviceName);
}
