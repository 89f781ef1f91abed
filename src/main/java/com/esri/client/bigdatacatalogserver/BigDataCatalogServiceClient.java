/*
 * Builds the JSON description of a big data catalog service, or of one dataset inside it when
 * request path tokens are given. The constructor first obtains the service-wide aggregated object
 * (service config, item info, data store and its manifest) through the cache helper; when its
 * loader runs, it also stores the manifest and every nested dataset in the shared cache under
 * slash-joined path keys. Only then does the constructor look up the requested dataset under a key
 * built from the same service name and tokens, which is why the load must come first. From that
 * dataset it assembles the object returned by resource(), while the other accessors read the
 * aggregated object.
 */
package com.esri.client.bigdatacatalogserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.ServiceClient;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.util.ClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BigDataCatalogServiceClient extends ServiceClient {

    public static final String SERVICE_TYPE = "BigDataCatalogServer";
    public static final String DATASET_RESOURCE = "datasetResource";
    public static final String DATA_STORE_CONFIG = "dataStoreConfig";
    public static final String MANIFEST = "manifest";
    public static final String SERVICE_CONFIG = "serviceConfig";
    public static final String ITEM_INFO = "itemInfo";
    public static final String DATA_STORE_ID = "dataStoreID";
    public static final String DATASETS = "datasets";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String OUTPUT_TEMP_TITLE ="title";
    public static final String OUTPUT_TEMP_NAME = "name";
    public static final String SCHEMA = "schema";
    public static final String FIELDS = "fields";
    public static final String CURRENT_VERSION = "currentVersion";
    public static final String GEOMETRY = "geometry";
    public static final String GEOMETRY_TYPE = "geometryType";
    public static final String DROP_SRC_FIELDS = "dropSourceFields";
    public static final String DESCRIPTION = "description";
    public static final String SPATIAL_REFERENCE = "spatialReference";
    public static final String TIME = "time";
    public static final String OUTPUT_TARGETS = "outputTemplates";
    public static final String TIME_TYPE = "timeType";
    public static final String TIME_REFERENCE = "timeReference";
    public static final String TIME_INFO = "timeInfo";

    private String folderAndServiceName;
    private String folderName;
    private String serviceNameWithoutFolderName;
    private String capabilities;
    private List<String> _requestUriAsTokens;
    private JSONObject _aggregatedResource;
    private JSONObject _resource;

    @Override
    public String getServiceName() {
        return folderAndServiceName;
    }

    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    public BigDataCatalogServiceClient(String serviceName, List<String> requestUriAsTokens) {

        _requestUriAsTokens = requestUriAsTokens;

        folderAndServiceName = serviceName;
        // For example, "a/b/c" gives folder "a/b" and name "c"; a name without a slash leaves the
        // folder null.
        int index = serviceName.lastIndexOf("/");

        if (index < 0) {
            folderName = null;
            serviceNameWithoutFolderName = serviceName;
        } else {
            folderName = serviceName.substring(0, index);
            serviceNameWithoutFolderName = serviceName.substring(index + 1);
        }

        // Must run before the cache lookup below: building the aggregated object is what puts the
        // dataset path entries into the cache.
        getAggregatedResource();
        String resourceCacheKey = resourceCacheKey();
        Cache cache = CacheFactory.getCache();
        JSONObject dataset = (JSONObject)cache.get(resourceCacheKey);
        if(dataset == null){
            // With no cached dataset at the path, _resource stays null and resource() returns
            // null.
            return;
        }
        _resource = new JSONObject();

        // getString throws when the aggregated object has no data store ID.
        _resource.put(DATA_STORE_ID,getAggregatedResource().getString(DATA_STORE_ID));

        //build fields
        if (_requestUriAsTokens.size() > 0) {
            if (dataset.has(SCHEMA)){
                // getJSONObject and getJSONArray throw when the schema or its fields array is
                // missing.
                JSONArray fields = dataset.getJSONObject(SCHEMA).getJSONArray(FIELDS);
                List<String> dropFieldNames = new ArrayList<String>();

                // Geometry and time blocks may each name source fields to drop; their names are
                // collected only when dropSourceFields is true.
                if (dataset.has(GEOMETRY)){
                    JSONObject geometryObj = dataset.getJSONObject(GEOMETRY);
                    if(geometryObj.has(DROP_SRC_FIELDS)){
                        boolean dropSrcFields = geometryObj.getBoolean(DROP_SRC_FIELDS);
                        if (dropSrcFields && geometryObj.has(FIELDS)){
                            JSONArray dropFields = geometryObj.getJSONArray(FIELDS);
                            for (int field = 0; field < dropFields.length(); ++field){
                                JSONObject dropField = dropFields.getJSONObject(field);
                                dropFieldNames.add(dropField.get(NAME).toString());
                            }
                        }
                    }
                }

                if (dataset.has(TIME)){
                    JSONObject timeObj = dataset.getJSONObject(TIME);
                    if(timeObj.has(DROP_SRC_FIELDS)){
                        boolean dropSrcFields = timeObj.getBoolean(DROP_SRC_FIELDS);
                        if (dropSrcFields && timeObj.has(FIELDS)){
                            JSONArray dropFields = timeObj.getJSONArray(FIELDS);
                            for (int field = 0; field < dropFields.length(); ++field){
                                JSONObject dropField = dropFields.getJSONObject(field);
                                dropFieldNames.add(dropField.get(NAME).toString());
                            }
                        }
                    }
                }

                //filter
                JSONArray finalFields = new JSONArray();
                for (int i =0; i < fields.length(); ++i){
                    // Parsing a string copy means the type change below leaves the cached dataset
                    // untouched.
                    JSONObject field = new JSONObject(fields.getJSONObject(i).toString());
                    // Matched case-insensitively; big integer fields are reported as plain
                    // integers.
                    if (field.getString(TYPE).equalsIgnoreCase("esriFieldTypeBigInteger")){
                        field.put(TYPE, "esriFieldTypeInteger");
                    }

                    String fieldName = field.getString(NAME);
                    // List.contains uses exact, case-sensitive string equality. For example, with
                    // drop names x and y and schema fields x, y, z, only z is kept.
                    if (!dropFieldNames.contains(fieldName)){
                        finalFields.put(field);
                    }
                }
                _resource.put(FIELDS,finalFields);
            }
        } else {   //use the output targets

            // No outputTemplates key is written when the data store config or its info object is
            // absent.
            JSONObject dataStoreConfig = getAggregatedResource().optJSONObject(DATA_STORE_CONFIG);

            if (dataStoreConfig != null && dataStoreConfig.has("info")) {
                JSONObject dataStoreInfo = dataStoreConfig.getJSONObject("info");
                //use the output targets
                if(dataStoreInfo.has(OUTPUT_TARGETS)){
                    JSONArray outputTargets = dataStoreInfo.getJSONArray(OUTPUT_TARGETS);
                    JSONArray minimizedOutputTargets = new JSONArray();
                    // Each template is reduced to its name and title; a template with neither
                    // becomes an empty object, keeping the array's positions.
                    for (int i = 0; i < outputTargets.length(); ++i) {
                        JSONObject child = new JSONObject();
                        JSONObject outputTarget = outputTargets.getJSONObject(i);
                        if (outputTarget.has(NAME)) {
                            child.put(NAME, outputTarget.getString(NAME));
                        }
                        if (outputTarget.has(OUTPUT_TEMP_TITLE)) {
                            child.put(OUTPUT_TEMP_TITLE, outputTarget.getString(OUTPUT_TEMP_TITLE));
                        }
                        minimizedOutputTargets.put(child);
                    }

                    _resource.put(OUTPUT_TARGETS, minimizedOutputTargets);
                }
            }
        }

        if(dataset.has(NAME)){
            _resource.put(NAME,dataset.get(NAME));
        }

        if(dataset.has(TYPE)){
            _resource.put(TYPE,dataset.get(TYPE));
        }

        if(dataset.has(GEOMETRY)){
            JSONObject geometryObj = dataset.getJSONObject(GEOMETRY);
            // optString gives an empty string when the geometry has no geometryType.
            String geometryType  = geometryObj.optString(GEOMETRY_TYPE);
            _resource.putOpt(GEOMETRY_TYPE,geometryType);
            // A type is assigned here only when the dataset carries none of its own.
            if(!dataset.has(TYPE)){
                if(geometryType != null){   //no explicit type: infer it from the geometry type
                    _resource.put(TYPE, "featureClass");
                }
                else {
                    _resource.put(TYPE, "table");
                }
            }

            if (geometryObj.has(SPATIAL_REFERENCE)){
                _resource.put(SPATIAL_REFERENCE,geometryObj.getJSONObject(SPATIAL_REFERENCE));
            }

            // Copied through a string so that removing the two keys, which are reported at the top
            // level instead, leaves the cached dataset untouched.
            JSONObject geometryObjCopy = new JSONObject(geometryObj.toString());
            geometryObjCopy.remove(GEOMETRY_TYPE);
            geometryObjCopy.remove(SPATIAL_REFERENCE);
            _resource.put(GEOMETRY,geometryObjCopy);
        }
        else if (dataset.has(SCHEMA)){
            _resource.put(TYPE, "table");
        }

        if(dataset.has(TIME)){
            _resource.put(TIME,dataset.getJSONObject(TIME));
        }

        if(dataset.has(DESCRIPTION)){
            _resource.put(DESCRIPTION, dataset.get(DESCRIPTION));
        }

        _resource.put(CURRENT_VERSION, 11.4);
        JSONArray children = new JSONArray();
        // Only direct children are summarized, one level deep; getString throws for a child
        // without a name.
        if (dataset.has(DATASETS)){
            JSONArray datasets = dataset.getJSONArray(DATASETS);
            for (int i = 0; i < datasets.length(); ++i){
                JSONObject child = new JSONObject();
                JSONObject childDataset = datasets.getJSONObject(i);
                child.put(NAME,childDataset.getString(NAME));
                if(childDataset.has(GEOMETRY)){
                    JSONObject geometryObj = childDataset.getJSONObject(GEOMETRY);
                    child.putOpt(GEOMETRY_TYPE,geometryObj.optString(GEOMETRY_TYPE));
                }
                if(childDataset.has(TYPE)){
                    child.put(TYPE,childDataset.getString(TYPE));
                }
                else{
                    JSONObject geometryObj = childDataset.optJSONObject(GEOMETRY);
                    // A child with no geometry object gets a null type hint here and so is typed
                    // table.
                    String geometryType  = geometryObj == null ? null: geometryObj.optString(GEOMETRY_TYPE);
                    if(geometryType != null){   //no explicit type: infer it from the geometry type
                        child.put(TYPE, "featureClass");
                    }
                    else {
                        child.put(TYPE, "table");
                    }
                }
                children.put(child);
            }
        }
        // Always written once a dataset was found, as an empty array when there are no children.
        _resource.put("children", children);
    }

    public JSONObject resource() {
        return _resource;
    }

    public JSONObject serviceConfig() {
        // getJSONObject throws when the aggregated object lacks this entry; the same holds for
        // item info and manifest below.
        return getAggregatedResource().getJSONObject(SERVICE_CONFIG);
    }

    public JSONObject itemInfo() {
        return getAggregatedResource().getJSONObject(ITEM_INFO);
    }

    public JSONObject manifest() {
        return getAggregatedResource().getJSONObject(MANIFEST);
    }


    /** Builds the cache key of the requested dataset resource. */
    private String resourceCacheKey(){
        // For example, service "folder/svc" with tokens m and d gives "folder/svc/m/d", matching
        // the keys populateCache writes.
        return (_requestUriAsTokens.size() == 0 ? folderAndServiceName : folderAndServiceName + "/" + String.join("/", _requestUriAsTokens));
    }
    /** Builds the key used to cache the aggregated resource. */
    private String serviceCacheKey() {
        // For example, "BigDataCatalogServer:folder/svc".
        return  SERVICE_TYPE+ ":" + folderAndServiceName;
    }

    /** Fetches the aggregated resource from the cache, connects if not cached. */
    private JSONObject getAggregatedResource() {
        // Memoized per instance; the constructor calls this twice, and the second call reuses the
        // field.
        if (_aggregatedResource != null) return _aggregatedResource;
        String cacheKey = serviceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                JSONObject serviceConfig =
                        AGSConnectorFactory.getConnector().getServiceConfig(folderAndServiceName, SERVICE_TYPE,
                              null);
                JSONObject itemInfo =
                        AGSConnectorFactory.getConnector().getIteminfo(folderAndServiceName, SERVICE_TYPE);
                // The data store ID read from the service config drives both the data store and
                // manifest requests that follow.
                String dataStoreID = serviceConfig.optString(DATA_STORE_ID);
                JSONObject dataStore =
                        AGSConnectorFactory.getConnector().getDataStore(dataStoreID);
                JSONObject dataStoreManifest =
                        AGSConnectorFactory.getConnector().getDataStoreManifest(dataStoreID);

                // Besides combining the four objects, this call writes the manifest's dataset
                // entries into the shared cache as a side effect.
                return toAggregatedResource(dataStore, dataStoreManifest, serviceConfig, itemInfo);
            }
        });

        return _aggregatedResource;
    }

    /** Combines the data store, manifest, service config and item info
     *  into one resource and caches the manifest's datasets by path. */
    private JSONObject toAggregatedResource(JSONObject dataStore, JSONObject dataStoreManifest, JSONObject serviceConfig, JSONObject itemInfo) {



        JSONObject aggregatedResource = new JSONObject();
        aggregatedResource.putOpt(DATA_STORE_CONFIG, dataStore);
        aggregatedResource.putOpt(MANIFEST, dataStoreManifest);
        aggregatedResource.putOpt(SERVICE_CONFIG, serviceConfig);
        aggregatedResource.putOpt(ITEM_INFO, itemInfo);
        // getString throws when the service config has no data store ID, failing the load.
        aggregatedResource.putOpt(DATA_STORE_ID, serviceConfig.getString(DATA_STORE_ID));

        Cache cache = CacheFactory.getCache();
        // The bare service name maps to the whole manifest, so a request with no tokens resolves
        // to it.
        cache.put(folderAndServiceName,dataStoreManifest);

        // For example, a manifest named m holding dataset d is also stored under "folder/svc/m",
        // and d under "folder/svc/m/d".
        populateCache(dataStoreManifest,folderAndServiceName, cache);

        return aggregatedResource;
    }

    /**
     * Recurses depth-first, extending the key by each named dataset's name. An unnamed dataset is
     * stored under its parent's key and replaces that entry, and siblings with the same name
     * overwrite each other, so the last one wins.
     */
    private void populateCache(JSONObject dataset, String parentKey, Cache cache){
        if (dataset.has(NAME)){
            parentKey  = parentKey + "/" +  dataset.getString(NAME);
        }
        cache.put(parentKey,dataset);

        if (dataset.has(DATASETS)) {
            JSONArray children = dataset.getJSONArray(DATASETS);
            for (int i = 0; i < children.length(); ++i){
                JSONObject child = children.getJSONObject(i);
                populateCache(child,parentKey, cache);
            }
        }
    }

    private JSONObject convertManifestTimeToTimeInfo(JSONObject manifestTime){
        return manifestTime;
    }
}
