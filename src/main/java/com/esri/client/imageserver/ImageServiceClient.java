package com.esri.client.imageserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * Wrapper for ArcGIS Image Server.  Provides central access to various properties of the service.
 */
public class ImageServiceClient extends ServiceClient {
  
  private static String SERVICE_TYPE = "ImageServer";
  private String serviceName;
  private String viewId;
  
  // aggregated service resource document
  private JSONObject _aggregatedResource;
  
  /**
   * Constructs a ImageService for a specific View
   * 
   * @param serviceName the fully qualified service name
   * @param viewId the view id
   */
  public ImageServiceClient(String serviceName, String viewId){
    // serviceName is required; viewId may be null or empty, meaning the whole service.
    if(serviceName == null)
      throw new NullPointerException("serviceName");
    this.serviceName = serviceName;
    this.viewId = viewId;
  }  
  
  /**
   * Constructor for constructing a ImageService for a specified service name.
   * 
   * @param serviceName The name of the service.
   */
  public ImageServiceClient(String serviceName){
    if(serviceName == null)
      throw new NullPointerException("serviceName");
    this.serviceName = serviceName;
  }
    
  /**
   * Gets the capabilities of this ImageServiceClient.
   */
  @Override
  public String getCapabilities(){
    JSONObject config = getAggregatedResource().optJSONObject("config");
    return config.optString("capabilities", "");
  }  
  
  /**
   * Gets the fully qualified name for this image service.
   */
  @Override
  public String getServiceName(){
    return serviceName;
  }
  
  /**
   * Gets the service type.
   */
  @Override
  public String getServiceType() {
    return SERVICE_TYPE;
  }
  
  /**
   * Gets the imageService resource
   */
  public JSONObject imageServiceResource() {
    JSONObject aggregatedResource = getAggregatedResource();
    return aggregatedResource.optJSONObject("imageService");
  }
  
  /**
   * Gets the raster attribute table if it exists
   */
  public JSONObject rasterAttributeTable() {
    JSONObject aggregatedResource = getAggregatedResource();
    return aggregatedResource.optJSONObject("rasterAttributeTable");
  }
  
  public String getServiceETag(){
    // Returns null when the response carried no ETag.
    return getAggregatedResource().optString("etag", null);
  }
  
  public String getCacheStorageFormat(){
    JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
    if(cacheInfo != null){
      JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
      if(storageInfo != null){
        return storageInfo.optString("storageFormat");
      }
    }
    return null;
  }
  
  public JSONObject getCacheStorageInfo(){
    JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
    if(cacheInfo != null){
      return cacheInfo.optJSONObject("storageInfo");
    }
    return null;
  }
  
  public double getWMTSScaleFactor(){
    JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
    if(cacheInfo != null){
      return cacheInfo.optDouble("wmtsScaleFactor");
    }
    return 0;
  }
  
  public String getTileImageExtension(){
    JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
    if(cacheInfo != null){
      return cacheInfo.optString("tileImageExtension");
    }
    return null;
  }
  
  @Override
  protected JSONObject getServiceConfig() {
    return getAggregatedResource().optJSONObject("config");
  }
  
  /**
   * Get the full geogFullExtent
   * 
   */
  public JSONObject getGeogFullExtent(){
    JSONObject aggregatedResource = getAggregatedResource();
    return aggregatedResource.optJSONObject("geogFullExtent");
  }
  
  /**
   * Get the full geogInitialExtent
   * 
   */
  public JSONObject getGeogInitialExtent(){
    JSONObject aggregatedResource = getAggregatedResource();
    return aggregatedResource.optJSONObject("geogInitialExtent");
  }
  
  /**
   * Gets the spatial reference domain of the service.
   */
  public JSONObject getSpatialReferenceDomain(){
    JSONObject aggregatedResource = getAggregatedResource();
    return aggregatedResource.optJSONObject("spatialReferenceDomain");
  }

  // --------------------------------------------------------------------------------------------
  // Config properties
  // --------------------------------------------------------------------------------------------
  
  public boolean isCached(){    
    // The cached flag needs both the config setting and singleFusedMapCache on the service
    // resource.
    return (getServiceConfig().optBoolean("isCached", false) && imageServiceResource().optBoolean("singleFusedMapCache", false));
  }
  
  public boolean isCacheOnDemand(){
    return getServiceConfig().optBoolean("cacheOnDemand", false);
  }

  public boolean isClientCachingAllowed(){
    return getServiceConfig().optBoolean("clientCachingAllowed", false);
  }
  
  
  /**
   * Gets the cache directory.
   * 
   * @return The cache directory.
   */
  public String getPhysicalCacheDir() {    
    String cacheDir = getServiceConfig().optString("cacheDir");
    // With a view set, a non-empty cacheDirectory from the resource replaces the configured
    // cacheDir.
    if (!ClientUtil.isEmptyString(viewId) && !ClientUtil.isEmptyString(getAggregatedResource().optString("cacheDirectory"))) {
      cacheDir = getAggregatedResource().optString("cacheDirectory");
    }
    return cacheDir;
  }
    
  private JSONObject getAggregatedResource() {       
    // The field is reused for the object's lifetime only when no view is set; with a viewId every
    // call goes back through the shared pass-through cache and reassigns the field.
    if ((_aggregatedResource != null) && (ClientUtil.isEmptyString(viewId))) {
      return _aggregatedResource;
    }
    else {
      // The key keeps views apart: service "a/b" gives "imageserver:a/b", and view "7" of it gives
      // "imageserver:a/b/7".
      String cacheKey = imageServiceCacheKey();
      _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
        @Override
        public JSONObject call() throws Exception {
          // Both connector lookups and the service request run inside the callable, so they happen
          // only when the cache invokes it.
          JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
          JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
          
          // build the request for the service resource
          AGSRequest agsRequest = null;  

          // A view is selected by sending viewId with f=json as operation input; without one the
          // request carries only the capabilities.
          if (!ClientUtil.isEmptyString(viewId)) {
            // for a specific view
            JSONObject requestParams = new JSONObject();
            requestParams.put("viewId", viewId);
            requestParams.put("f", "json");
            agsRequest = new AGSRequest.Builder()
              .operationInput(requestParams)
              .outputFormat("json")
              .capabilities(serviceConfig.optString("capabilities", ""))
              .build();
          }
          else {
            // for a normal image service
            agsRequest = new AGSRequest.Builder()
              .capabilities(serviceConfig.optString("capabilities", ""))
              .build();
          }
         
          // The response is built into the cached document here; nothing else writes the
          // aggregated resource.
          AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
          return toAggregatedResource(agsResponse, serviceConfig, itemInfo);          
        }
      }); 
      return _aggregatedResource;
    }           
  }
  
  /**
   * Converts an AGSResponse to an aggregated JSON document
   * @param agsResponse the ArcGIS Server Response aggregating serviceInfo and metadata info
   * @param serviceConfig The ArcGIS Server service configuration
   * @param itemInfo The ArcGIS Server item info (if available)
   * @return The aggregated JSON document
   */
  private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {
    JSONObject response = agsResponse.toResponseJson();
    JSONObject resource = new JSONObject();
    
    // convert contents to imageService
    JSONObject serviceInfo = response.optJSONObject("contents");
    if (serviceInfo != null) {
      // inherit spatialReference from the extent
      JSONObject extent = (JSONObject) serviceInfo.opt( "extent" );
      if (extent != null) {
        JSONObject spatialReference = (JSONObject) extent.opt("spatialReference");
        serviceInfo.put("spatialReference", spatialReference);
      }        
    }        
    resource.put("imageService", serviceInfo);
       
    //----- Search through all resources to find the raster attribute table
    JSONArray resources = response.optJSONArray("resources");
    // A missing resources array counts as empty, so no raster attribute table is stored.
    int numResources = (resources == null ? 0 : resources.length());
    for (int i = 0; i < numResources; i++) {
      JSONObject subResource = resources.optJSONObject(i);
      if(subResource != null){
        String subResourceName = subResource.optString("name");
        if(!ClientUtil.isEmptyString(subResourceName)){
          // The whole name must match, ignoring case; if several resources match, the last one
          // wins.
          if(subResourceName.matches("(?i)rasterAttributeTable")){
            resource.put("rasterAttributeTable", subResource.optJSONObject("contents"));
          }
        }
      }
    }
                   
    String etag = agsResponse.getETag();
    resource.put("etag", etag);    
    resource.put("config",serviceConfig);
    
    // item info
    resource.put("itemInfo", itemInfo);
    
    // resource info
    JSONObject resourceInfo = response.optJSONObject("resourceInfo");
    if (resourceInfo != null) {
      JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
      JSONObject serviceResource = response.optJSONObject("contents");
      if(serviceResource != null){
        JSONObject tileInfo = serviceResource.optJSONObject("tileInfo");
        // The tile extension is added only when both tileInfo and cacheInfo exist, so
        // getTileImageExtension may return null or the default optString value.
        if(tileInfo != null && cacheInfo != null){
          String tileImageExtension = tileInfo.optString("format");
          if(tileImageExtension != null){
            // "JPEG" in any case gives "jpg", "Mixed" gives "mixed", and every other format, such
            // as "PNG32", gives "png".
            tileImageExtension = tileImageExtension.matches("(?i)jpeg") ? "jpg" : tileImageExtension.matches("(?i)mixed") ? "mixed" : "png";
          }
          cacheInfo.put("tileImageExtension", tileImageExtension);
        }
      }
      // Cache info, geographic extents and the spatial reference domain are stored only when
      // resourceInfo is present; otherwise their getters return null, or 0 for the scale factor.
      resource.put("cacheInfo", cacheInfo);
      // The response keys geoFullExtent and geoInitialExtent are stored under the names
      // geogFullExtent and geogInitialExtent.
      resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
      resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
      resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));          
    }
    
    return resource;
  }

  public boolean supportsExtension(String extensionType){
    // A null or empty extension type is never supported.
    if(ClientUtil.isEmptyString(extensionType))
      return false;
    JSONArray allExtensions = getServiceConfig().optJSONArray("allExtensions");
    if(!ClientUtil.isEmptyJSONArray(allExtensions)){
      for(int i = 0; i < allExtensions.length(); i++){
        String type = allExtensions.getString(i);
        // Each entry must match the whole type, ignoring case.
        if(type.matches("(?i)" + extensionType)){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns the item information of the service.
   * @return JSONObject The item information.
   */
  public JSONObject getItemInfo() {
    return getAggregatedResource().optJSONObject("itemInfo");
  }
  
  
  private String imageServiceCacheKey()
  {
    // Service names and views share one key space with the "imageserver:" prefix.
    String key = "imageserver:" + this.serviceName;
    if(!ClientUtil.isEmptyString(viewId))
      key += "/" +  this.viewId;
    return key;
  }

  public JSONArray getSupportedExtensionNames() {
    return getServiceConfig().optJSONArray("supportedExtensions");
  }
  
  /**
   * Gets the cache layer's spatial reference type
   * @return The cache layer's spatial reference type
   */
  public String getCacheSpatialReferenceType() {
    JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
    if (cacheInfo != null) {
      return cacheInfo.optString("spatialReferenceType");
    }
    return null;
  }
}
