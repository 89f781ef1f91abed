package com.esri.client.tileserver3d;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.client.util.IOUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a TileService service. It can be used to access information about the service such as its
 * capabilities and properties.
 * 
 */
public class TileService3dClient extends ServiceClient {

	// Constants
	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");
	private static String SERVICE_TYPE = "3DTilesServer";

	private String serviceName;
	private JSONObject _aggregatedResource;

	public TileService3dClient(String serviceName) {
		if (serviceName == null) {
			// A null name is rejected at construction because both the cache keys and the cache
			// paths are built from it.
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	/**
	 * Returns the capabilities of the TileService service being referenced by this {@link TileService3dClient} instance.
	 * 
	 * @return the capabilities string from the service configuration.
	 */
	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
		// The loader always stores a configuration, at least the tiles-only fallback, so the
		// config is expected to be present here.
		return config.optString("capabilities", "");
	}

	/**
	 * Returns the name of the TileService service being referenced by this {@link TileService3dClient} instance.
	 * 
	 * @return the service name.
	 */
	@Override
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Returns the type of the TileService service being referenced by this {@link TileService3dClient} instance.
	 * 
	 * @return the service type.
	 */
	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	/**
	 * A JSON Object that has properties describing overall attributes of the TileService3d service, as well the
	 * properties of the service. The structure of the object is identical to the response of the TileService root URL
	 * resource
	 */
	public JSONObject TileService3dResource() {
		return getAggregatedResource().optJSONObject("TileService3d");
	}

	/**
	 * A JSON Object that has properties describing the server level configuration of the TileService service.
	 */
	@Override
	public JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	/**
	 * A JSON Object that has properties describing geographic coordinates of the full extent.
	 */
	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	/**
	 * A JSON Object defining the spatial reference domain of the CRS.
	 */
	public JSONObject getSpatialReferenceDomain() {
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}

	/**
	 * A JSON Object that has properties describing geographic coordinates of the initial extent.
	 */
	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	/**
	 * Returns the value of <code>true</code> if a tile map cache (TMC) has been defined and is published for this
	 * service. Otherwise it returns <code>false</code>.
	 */
	public boolean isMapCached() {
		// Both flags must be true. A missing "TileService3d" resource counts as not cached.
		return getServiceConfig().optBoolean("isCached", false) && TileService3dResource() != null
				&& TileService3dResource().optBoolean("singleFusedMapCache", false);

	}

	/**
	 * 
	 * Returns the value of <code>true</code> if the service is configured to generate the cache dynamically when the
	 * requested tile is not found on the disk. Otherwise it returns <code>false</code>.
	 */

	public boolean isCacheOnDemand() {
		return getServiceConfig().optBoolean("cacheOnDemand", false);

	}

	/**
	 * 
	 * Returns the value of <code>true</code> if the service is configured with client cache on. Otherwise it returns
	 * <code>false</code>.
	 */

	public boolean isClientCachingAllowed() {
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}

	/**
	 * 
	 * Returns the value of the physical location where the cache files are stored for the service.
	 */
	public String getPhysicalCacheDir() {
		return getServiceConfig().optString("cacheDir");
	}

	/**
	 * 
	 * Returns the eTag value for the service
	 * 
	 */
	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	/**
	 * 
	 * Returns the value of the type of cache storage format
	 */
	public String getCacheStorageFormat() {

		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			if (storageInfo != null) {
				return storageInfo.optString("storageFormat");
			} else {
				return "compactv2";
			}
		} else {
			return "compactv2";
		}

	}

	/**
	 * Returns the boolean value for static tile based service, pregenerated tiles.
	 */
	public boolean hasStaticData() {
		return getServiceConfig().optBoolean("hasStaticData", false);
	}

	/**
	 * Returns the eTag value for the static tile service based service, pregenerated tiles.
	 */

	public String getStaticServiceETag() {

		return getServiceConfig().optString("staticETag", null);
	}

	/**
	 * Returns the max-age value for the given tile server.
	 */
	public String getServiceMaxAge() {

		// Unlike the symbol client, there is no default max age, so this returns null when the key
		// is absent.
		return getServiceConfig().optString("cacheControlMaxAge", null);
	}

	/**
	 * Returns the style version of the given tile server.
	 */

	public int getStyleVersion() {
		// Without resourceInfo, 8 is returned as the styleVersion by default
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			return resourceInfo.optInt("styleVersion");
		}
		return 8;

	}

	/**
	 * Returns the tile compression technique.
	 */

	public String getTileCompression() {
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			// When resourceInfo exists but has no "tileCompression", the result is null rather
			// than "none".
			return resourceInfo.optString("tileCompression", null);
		}
		return "none";
	}

	private JSONObject getAggregatedResource() {

		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}

		final String cacheKey = tileService3dCacheKey();
		// The result is memoized on this instance and shared through ClientUtil under
		// tileService3dCacheKey, so clients with the same service name can reuse one load.
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws Exception {

				// Any failure while reading the configuration is ignored, so an unreachable
				// connector gets the same tiles-only fallback as a missing configuration.
				JSONObject serviceConfig = null;
				try {
					serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
				} catch (Exception e) {
				}

				// Without a service configuration the service is treated as tiles only
				if (serviceConfig == null) {
					// The fallback marks the service as tiles-only so it can still be served from
					// its service description.
					serviceConfig = new JSONObject();
					serviceConfig.put("capabilities", "tilesonly");
				}

				AGSResponse agsResponse = null;

				// Only tiles-only services are supported. Any other configuration makes the loader
				// throw instead of returning a resource.
				if (isTilesOnlyService(serviceConfig)) {
					JSONObject serviceDescription = getServiceDescription(serviceConfig);
					if (serviceDescription == null) {
						throw new Exception("Service Description is null, check 'root.json file");
					}
					try {
						agsResponse = AGSResponse.newInstance(serviceDescription.toString().getBytes("utf-8"), null);
					} catch (Exception e) {
						throw e;
					}

					return toAggregatedResource(agsResponse, serviceConfig, null);
				}
				throw new Exception(SERVICE_TYPE + " should be a TilesOnly Service");
			}
		});
		return _aggregatedResource;
	}

	private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
			JSONObject itemInfo) {

		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();

		// Extensions are copied into the response as CSV only when both the configuration and the
		// response are present.
		if (serviceConfig != null && response != null) {

			// Save all extensions of the service configuration as CSV
			JSONArray jsonArray = serviceConfig.optJSONArray("allExtensions");
			response.put("supportedExtensions", ClientUtil.jsonArrayToCSV(jsonArray, ""));
		}
		resource.put("TileService3d", response);
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		/* always embed item info into the aggregated results. */
		resource.put("itemInfo", itemInfo);
		/* get root.json resourceInfo and cacheInfo tags information */
		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		resource.put("resourceInfo", resourceInfo);
		// cacheInfo reaches the top level only when resourceInfo exists. Otherwise
		// getCacheStorageFormat falls back to "compactv2".
		if (resourceInfo != null) {
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			// Get tileImageExtension from tileInfo JSON, and add it to cacheInfo JSON
			JSONObject tileService3dResource = response.optJSONObject("contents");
			if (tileService3dResource != null) {
				JSONObject tileInfo = tileService3dResource.optJSONObject("tileInfo");
				// This writes "tileImageExtension" into the cacheInfo object that also sits inside
				// resourceInfo, so both views show it.
				if (tileInfo != null && cacheInfo != null) {
					String tileImageExtension = tileInfo.optString("format");
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}
			}
			resource.put("cacheInfo", cacheInfo);
		}

		return resource;
	}

	/**
	 * A JSON Object that has properties describing the associated item information for the service.
	 */
	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	private String tileService3dCacheKey() {

		return "TileServer3D:" + serviceName;
	}

	/**
	 * Return TileService JSON for the given response, or the response itself if it holds an error.
	 */

	public JSONObject getNonCachedTileServer3DJSON(AGSResponse agsResponse) {

		JSONObject response = agsResponse.toResponseJson();
		if (response == null) {
			return null;
		}
		// Error responses are returned untouched. Otherwise the response is rebuilt with the
		// current configuration and no item info, and only its "TileService3d" part is returned.
		if (response.has("error")) {
			return response;
		}
		response = toAggregatedResource(agsResponse, getServiceConfig(), null);
		return response.optJSONObject("TileService3d");
	}

	/**
	 * Return TileService root JSON from cache directory. Return <code>null</code> if no cache directory is given;
	 * throws if the root JSON is not present.
	 */

	public byte[] getTileServer3dJSONFromCache(String cacheDir) throws Exception {

		String physicalCacheDir = cacheDir;
		// A null cacheDir returns null rather than throwing.
		if (physicalCacheDir != null) {
			StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
			// For example, cacheDir "/cache" and service "roads" give
			// "/cache/roads/3DTilesServer", and the file read is
			// "/cache/roads/3DTilesServer/root.json".
			physicalCacheDirBuilder.append("/").append(serviceName).append("/").append(SERVICE_TYPE);
			physicalCacheDir = physicalCacheDirBuilder.toString();

			// check for root.json if tiles only service
			logger.log(Level.INFO, "'root.json' folder: " + physicalCacheDir);
			File tileServer3dJson = new File(physicalCacheDir + "/root.json");
			// If root.json not found in local cache then we have an error
			if (!tileServer3dJson.exists()) {
				logger.log(Level.INFO, "'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
				throw new Exception("'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
			}
			return IOUtil.readFromFile(tileServer3dJson);
		}
		return null;
	}

	/**
	 * TileService3d can either be fully formed cached map or being a tiles only service.
	 * */
	private boolean isTilesOnlyService(JSONObject serviceConfig) {

		if (serviceConfig != null) {
			String capabilities = serviceConfig.optString("capabilities", "");
			// we check "capabilities" attribute of service json configuration for "TilesOnly"
			if (!ClientUtil.isEmptyString(capabilities)
					&& StringUtil.normalize(capabilities, StringUtil.LOWER).contains("tilesonly")) {
				return true;
			}

		}
		return false;
	}

	private String[] splitServiceName(String serviceName) {

		int index = serviceName.lastIndexOf("/");
		// serviceName is by itself (no path adjacent to it)
		if (index < 0) {
			return new String[] { null, serviceName };
		}
		// serviceName includes path info: "{path}/{serviceName}"
		return new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	/**
	 * Return a boolean value whether compressed tiles should be resampled and recompressed while serving flat folder
	 * caches or not.
	 */
	public boolean reSampleTiles() {
		return getServiceConfig().optBoolean("reSampleTiles");
	}

	public HashMap<String, String> getProcessingInformation() {
		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
		// The key has no separator, so service "roads" gives
		// "roads3DTilesServer:Tile3DProcessingInformation".
		serviceProcessingInformation = ClientUtil.passThruCache(serviceName + SERVICE_TYPE + ":Tile3DProcessingInformation",
				new Callable<HashMap<String, String>>() {

					@Override
					public HashMap<String, String> call() throws Exception {

						HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
						HashMap<String, String> storeInfoMap = getCacheStoreInfo(getServiceConfig());
						serviceProcessingInformation.put("physicalCacheDir", storeInfoMap.get("physicalCacheDir"));
						serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
						serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
						// dataStoreCacheDir takes the same "physicalCacheDir" value from the store
						// info.
						serviceProcessingInformation.put("dataStoreCacheDir", storeInfoMap.get("physicalCacheDir"));
						serviceProcessingInformation.put("connectionString", storeInfoMap.get("connectionString"));
						serviceProcessingInformation.put("mediaStorageType", storeInfoMap.get("mediaStorageType"));
						serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
						serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
						// Boolean and int values are stored as strings, for example "false" and
						// "8".
						serviceProcessingInformation.put("isClientCachingAllowed", String.valueOf(isClientCachingAllowed()));
						serviceProcessingInformation.put("styleVersion", String.valueOf(getStyleVersion()));
						serviceProcessingInformation.put("tileCompression", getTileCompression());

						return serviceProcessingInformation;
					}
				});

		return serviceProcessingInformation;
	}
}
