package com.esri.client.VectorTileServer;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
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

public class VectorTileServiceClient extends ServiceClient {
	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");
	private static String SERVICE_TYPE = "VectorTileServer";
	private String serviceName;
	private JSONObject _aggregatedResource;

	public VectorTileServiceClient(String serviceName) {
		// The name is required up front because it is part of the cache keys and file paths.
		if (serviceName == null)
			throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
		return config.optString("capabilities", "");
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public JSONObject vectorTileServiceResource() {
		return getAggregatedResource().optJSONObject("VectorTileService");
	}

	@Override
	public JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	public JSONObject getSpatialReferenceDomain() {
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}

	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	public boolean isMapCached() {
		// All three conditions must hold: the config says isCached, a VectorTileService
		// description exists, and it reports singleFusedMapCache.
		return getServiceConfig().optBoolean("isCached", false) &&
		vectorTileServiceResource() != null && vectorTileServiceResource().optBoolean("singleFusedMapCache", false);
	}

	/**
	 * Whether the service is configured for cache on demand.
	 * 
	 * @return cacheOnDemand
	 */
	public boolean isCacheOnDemand() {
		return getServiceConfig().optBoolean("cacheOnDemand", false);
	}

	/**
	 * Whether client caching is allowed for the service
	 * 
	 * @return isClientCachingAllowed
	 */
	public boolean isClientCachingAllowed() {
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}

	/**
	 * Physical path of cache on the server
	 * 
	 * @return physicalCacheDir
	 */
	public String getPhysicalCacheDir() {
		return getServiceConfig().optString("cacheDir");
	}

	/**
	 * ETag of the service description response
	 * 
	 * @return ServiceETag
	 */
	public String getServiceETag() {
		// This etag comes from the AGSResponse built from root.json, not from the config.
		return getAggregatedResource().optString("etag", null);
	}

	/**
	 * Whether static data is available for serving
	 * 
	 * @return staticDataAvailable
	 */
	public boolean hasStaticData() {
		return getServiceConfig().optBoolean("hasStaticData", false);
	}

	/**
	 * ETag from the service config which represents the static data status
	 * 
	 * @return StaticDataETag
	 */
	public String getStaticServiceETag() {
		return getServiceConfig().optString("staticETag", null);
	}

	/**
	 * Cache-Control max age configured for the service
	 * 
	 * @return ServiceMaxAge
	 */
	public String getServiceMaxAge() {
		return getServiceConfig().optString("cacheControlMaxAge", null);
	}

	/**
	 * Returns the vector tile image file extension
	 * 
	 * @return tileImageExtension
	 * 
	 */
	public String getTileImageExtension() {
		// When cacheInfo is missing or lacks the key, the extension defaults to "pbf".
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
			return cacheInfo.optString("tileImageExtension", "pbf");
		return "pbf";
	}

	/**
	 * Style version for Vector
	 * 
	 * @return styleVersion
	 */
	public int getStyleVersion() {
		// The style version defaults to 8 when resourceInfo or its styleVersion key is missing.
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null)
			return resourceInfo.optInt("styleVersion", 8);
		return 8;
	}

	/**
	 * Tile Compression for Vector
	 * 
	 * @return tileCompression
	 */
	public String getTileCompression() {
		// Without resourceInfo the result is "none"; when resourceInfo exists but has no
		// tileCompression key, the result is null.
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null)
			return resourceInfo.optString("tileCompression", null);
		return "none";
	}

	/*
	 * Returns the aggregated resource for the VectorTileServer, built from the
	 * service description (root.json) of a tilesonly service. Any other
	 * service type results in an exception.
	 */
	private JSONObject getAggregatedResource() {
		// The instance keeps the first result in a field, so later calls reuse it without
		// consulting passThruCache again. The shared cache is keyed by service type and name, e.g.
		// "VectorTileServer:folder/name".
		if (_aggregatedResource != null)
			return _aggregatedResource;

		String cacheKey = vectorTileServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = null;
				// Connector failures are swallowed on purpose; the null check below then supplies
				// a fallback config.
				try {
					serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName,
							SERVICE_TYPE, null);
				} catch (Exception e) {
				}
				// Without a config, a minimal one claiming "tilesonly" is created so the service
				// is still read from root.json rather than rejected.
				if (serviceConfig == null) {
					serviceConfig = new JSONObject();
					serviceConfig.put("capabilities", "tilesonly");
				}
				AGSResponse agsResponse = null;
				if (isTilesOnlyService(serviceConfig)) {
					// getCacheFolder returns null when no cache directory is found, which leaves
					// rootJson null and leads to the exception below.
					byte[] rootJson = getVectorTileServerJSONFromCache(getCacheFolder());
					JSONObject serviceDescription = rootJson == null ? null : new JSONObject(new String(rootJson, "utf-8"));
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
				// Only tilesonly services can be described here; anything else fails the whole
				// lookup.
				throw new Exception(SERVICE_TYPE + " should be a TilesOnly Service");
			}
		});
		return _aggregatedResource;
	}

	private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
			JSONObject itemInfo) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		if (serviceConfig != null && response != null) {
			// The config's "allExtensions" array is folded into the description as a
			// comma-separated "supportedExtensions" value.
			JSONArray jsonArray = serviceConfig.optJSONArray("allExtensions");
			response.put("supportedExtensions", ClientUtil.jsonArrayToCSV(jsonArray, ""));
		}
		resource.put("VectorTileService", response);
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);
		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		resource.put("resourceInfo", resourceInfo);
		if (resourceInfo != null) {
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			JSONObject vectorTileServiceResource = response.optJSONObject("contents");
			if (vectorTileServiceResource != null) {
				JSONObject tileInfo = vectorTileServiceResource.optJSONObject("tileInfo");
				// The tile format from contents.tileInfo replaces cacheInfo's tileImageExtension.
				// cacheInfo is the object nested in resourceInfo, so the stored resourceInfo shows
				// the change too.
				if (tileInfo != null && cacheInfo != null) {
					String tileImageExtension = tileInfo.optString("format");
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}

			}
			// cacheInfo is also placed at the top level, where getTileImageExtension and
			// getCacheStorageFormat read it. It is absent when resourceInfo is missing.
			resource.put("cacheInfo", cacheInfo);
		}
		return resource;
	}

	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	/*
	 * Returns Cache key name for the service in the Handler.
	 */
	private String vectorTileServiceCacheKey() {
		return SERVICE_TYPE + ":" + serviceName;
	}

	/*
	 * Returns the VectorTileService JSON object built from the given
	 * VectorTileServer REST endpoint response, or the response itself if it
	 * contains an error.
	 * 
	 * @param AGSResponse response for the VectorTileServer REST endpoint
	 * response information.
	 * 
	 * @return response JSON object
	 */
	public JSONObject getNonCachedVectorTileServerJSON(AGSResponse agsResponse) {
		JSONObject response = agsResponse.toResponseJson();

		if (response == null)
			return null;
		if (response.has("error"))
			return response;

		// The cached service config is reused, but the result is not stored in the aggregated
		// resource.
		response = toAggregatedResource(agsResponse, getServiceConfig(), null);
		return response.optJSONObject("VectorTileService");
	}

	/*
	 * Returns the content of the root.json file of a Tilesonly Service from
	 * the cache folder
	 * 
	 * @param String cacheDir cache directory path.
	 * 
	 * @return byte[] content of root.json, or null if cacheDir is null
	 */
	public byte[] getVectorTileServerJSONFromCache(String cacheDir) throws Exception {
		// The path is built as cacheDir/serviceName/VectorTileServer/root.json. For example,
		// "/cache/VectorCache" and "folder/name" give
		// "/cache/VectorCache/folder/name/VectorTileServer/root.json".
		String physicalCacheDir = cacheDir;
		if (physicalCacheDir != null) {
			StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
			physicalCacheDirBuilder.append("/").append(serviceName).append("/").append(SERVICE_TYPE);
			physicalCacheDir = physicalCacheDirBuilder.toString();

			logger.log(Level.INFO, "'root.json' folder: " + physicalCacheDir);

			File vectorTileServerJson = new File(physicalCacheDir + "/root.json");
			// A missing file is an error, unlike a null cacheDir, which returns null.
			if (!vectorTileServerJson.exists()) {
				logger.log(Level.INFO, "'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
				throw new Exception("'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
			}
			return IOUtil.readFromFile(vectorTileServerJson);
		} else {
			return null;
		}
	}

	/*
	 * Method to check whether VectorTileServer is a tilesonly or not with given
	 * capabilities key value.
	 * 
	 * @return true - if webService includes tilesonly capability.
	 */
	private boolean isTilesOnlyService(JSONObject serviceConfig) {
		if (serviceConfig != null) {
			String capabilities = serviceConfig.optString("capabilities", "");
			if (!ClientUtil.isEmptyString(capabilities)) {
				capabilities = StringUtil.normalize(capabilities, StringUtil.LOWER);
				// This is a substring match after normalizing, so a value such as
				// "TilesOnly,Query" also counts.
				if (capabilities.contains("tilesonly")) {
					return true;
				}
			}
		}
		return false;
	}

	private String getCacheFolder() {
		ServerDirectory cacheDirectory = null;
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerDirectory[] dirs = siteManager.getConfigStore().getAllServerDirs();
			if (dirs != null) {
				logger.log(Level.INFO, "ServerDirectories " + dirs.length);
			}
			// Only the first CACHE directory is used, and "/VectorCache" is appended to its path.
			// Any exception while looking it up gives null.
			for (ServerDirectory serverDirectory : dirs) {
				if (serverDirectory != null && (serverDirectory.getDirectoryType() == ServerDirectoryType.CACHE)) {
					logger.log(Level.INFO, "Cache folder " + serverDirectory.getDirectoryPath());
					cacheDirectory = serverDirectory;
					break;
				}
			}
			if (cacheDirectory == null) {
				return null;
			} else {
				return cacheDirectory.getDirectoryPath() + "/VectorCache";
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the cacheStorageFormat specified in the cache info
	 * 
	 * @return String cacheStorageFormat
	 */
	public String getCacheStorageFormat() {
		// The storage format is "compactv2" unless cacheInfo has storageInfo. When storageInfo
		// exists, optString is used without a default.
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			if (storageInfo != null) {
				return storageInfo.optString("storageFormat");
			}
			return "compactv2";
		}
		return "compactv2";
	}

	private String[] splitServiceName(String serviceName) {
		int index = serviceName.lastIndexOf("/");
		return index < 0 ? new String[] { null, serviceName }
				: new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	/**
	 * Returns whether user wants resampled tiles or not.
	 * 
	 * @return boolean
	 */
	public boolean reSampleTiles() {
		return getServiceConfig().optBoolean("reSampleTiles");
	}

	/**
	 * Returns String objects hashmap which contains a map of all processing
	 * information present in the Service root.json of vector tile
	 * 
	 * @return HashMap<String, String>
	 */
	public HashMap<String, String> getProcessingInformation() {
		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
		// This map is cached separately from the aggregated resource under a key with no separator
		// between name and type, e.g.
		// "folder/nameVectorTileServer:VectorTileProcessingInformation". Because of that cache,
		// changes to the aggregated resource made after the first call are not reflected here.
		serviceProcessingInformation = ClientUtil.passThruCache(
				serviceName + SERVICE_TYPE + ":" + "VectorTileProcessingInformation",
				new Callable<HashMap<String, String>>() {
					@Override
					public HashMap<String, String> call() throws Exception {
						HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
						serviceProcessingInformation.put("tileImageExtension", getTileImageExtension());
						// Getting the cache store information
						HashMap<String, String> storeInfoMap = getCacheStoreInfo(getServiceConfig());
						serviceProcessingInformation.put("physicalCacheDir", storeInfoMap.get("physicalCacheDir"));
						serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
						serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
						// dataStoreCacheDir deliberately takes the same physicalCacheDir value
						// from the store info.
						serviceProcessingInformation.put("dataStoreCacheDir", storeInfoMap.get("physicalCacheDir"));
						serviceProcessingInformation.put("connectionString", storeInfoMap.get("connectionString"));
						serviceProcessingInformation.put("mediaStorageType", storeInfoMap.get("mediaStorageType"));
						// Getting the format of the cache
						serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
						serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
						// All values are strings; booleans and the style version are converted
						// with String.valueOf.
						serviceProcessingInformation.put("isClientCachingAllowed", String.valueOf(isClientCachingAllowed()));
						serviceProcessingInformation.put("styleVersion", String.valueOf(getStyleVersion()));
						serviceProcessingInformation.put("tileCompression", getTileCompression());
						serviceProcessingInformation.put("reSampleTiles", String.valueOf(reSampleTiles()));
						return serviceProcessingInformation;
					}
				});
		return serviceProcessingInformation;
	}
}
