/*
 * Builds the JSON description of a stream service for the current servlet request: it fetches the
 * service config through the connector, takes the first entry of properties.layers as the base
 * object, merges the remaining properties into it, then adds a fixed version, normalized
 * capabilities and a list of WebSocket endpoints. Endpoint URLs come from the WebSocketContextURL
 * system property if set, otherwise from registered web adaptors that support WebSocket, otherwise
 * from the cluster's machines or the local host on default ports. The endpoint entry carries an
 * access token derived from the request's security context. Each call to streamServiceResource or
 * getCapabilities refetches the config and recomputes both endpoints and token.
 */
package com.esri.client.streamserver;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.AGSConnector;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.ClientException;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamServiceClient extends ServiceClient
{
  private String serviceName;
  private String folder;
  private String type;
  /**
   * Request and response are kept only for token computation, which reads the "token" parameter
   * and authenticates through WebSecurityManager.
   */
  private HttpServletRequest req; 
  private HttpServletResponse resp;
  /**
   * Used both as the type key for the config lookup and as the last path segment of every endpoint
   * URL.
   */
  private static String SERVICE_TYPE = "StreamServer"; 
  private static String SS_APP_PATH ="/arcgis";
  private static String SS_CONTEXT_PATH="/ws/services/";
  /**
   * Resolves to "/arcgis/ws/services/", the path used for URLs built from machine names or the
   * local host.
   */
  private static String SS_APP_CONTEXT_PATH = SS_APP_PATH + SS_CONTEXT_PATH;
  
  /**
   * JSON keys of the stream service resource
   */
  public static final String SS_META_CONST_TOKEN = "token";
  public static final String SS_META_CONST_STREAMURLS = "streamUrls"; 
  public static final String SS_META_CONST_WS = "ws";
  public static final String SS_META_CONST_WSS = "wss";
  public static final String SS_META_CONST_CAPABILITIES = "capabilities";
  public static final String SS_META_CONST_VERSION = "currentVersion";
  public static final String SS_META_CONST_TRANSPORT = "transport";
  public static final String SS_META_CONST_URLS = "urls";

  /**
   * Operation names written into the token info: subscribe is always granted, broadcast only to
   * admins and superusers outside federated portal-token mode.
   */
  public static final String BROADCAST = "broadcast";
  public static final String SUBSCRIBE = "subscribe";
  
  private JSONObject _aggregatedResource;
  
  /**
   * Only serviceName is checked; a null or empty folder becomes "/" in the token info, and type is
   * passed unchecked into the security Resource.
   */
  public StreamServiceClient( String folder,
                              String serviceName, 
                              String type,
                              HttpServletRequest req, 
                              HttpServletResponse resp)
  {
    if (serviceName == null)
      throw new NullPointerException("serviceName");

    this.folder = folder;
    this.type = type;
    this.serviceName = serviceName;
    this.resp = resp;
    this.req = req;
  }

  /**
   * This convenience method retrieves the aggregated JSON representing
   * this stream service
   */
  public JSONObject streamServiceResource()
  {
    return getAggregatedResource();
  }

  @Override
  public String getServiceName()
  {
    return this.serviceName;
  }

  @Override
  public String getServiceType()
  {
    return SERVICE_TYPE;
  }

  @Override
  public String getCapabilities() 
  {
    // Reading capabilities builds the whole resource, including token generation and endpoint
    // discovery.
    return getAggregatedResource().optString(SS_META_CONST_CAPABILITIES);
  }

  /**
   * Retrieves the service's aggregated resource JSON
   */
 private JSONObject getAggregatedResource()
  {
    AGSConnector connector = AGSConnectorFactory.getConnector();
    // Config is looked up by service name and SERVICE_TYPE only; the folder plays no part here.
    JSONObject serviceConfig = connector.getServiceConfigJSON(this.serviceName, SERVICE_TYPE);
    return toAggregatedResource(serviceConfig);
  } 

  /**
   * Creates the aggregated resouce JSON object
   */
  private JSONObject toAggregatedResource(JSONObject serviceConfig)
  {
    JSONObject serviceJson = new JSONObject();
    // Starts from a copy holding only the listed config members; anything else in the config is
    // not carried over.
    JSONObject resource = new JSONObject(serviceConfig,
            new String[]
            {
                    "serviceName",
                    "type",
                    "clusterName",
                    "configuredState",
                    "capabilities",
                    "extensions",
                    "datasets",
                    "properties"
            });

    // Any exception in this block, including one from a missing properties or layers member, is
    // rethrown as a ClientException naming the service.
    try {
      
     /*
     * Merge the properties section with the layers
     * Create a new json with everything together and
     * return that as the aggregated json
     */
    serviceJson = resource.getJSONObject("properties").getJSONArray("layers").
                           getJSONObject(0);
    JSONObject props = resource.getJSONObject("properties");

    // Copies every property except layers onto the layer object, overwriting same-named layer
    // members: properties {layers:[{a:1}], b:2} gives {a:1, b:2}.
    Iterator keys = props.keys();
    while(keys.hasNext()) {
      String key = (String)keys.next();
      if( !key.equals("layers") )
      {
        serviceJson.put(key, props.get(key));
      }
    }

    // This version value is fixed and ignores the config.
    serviceJson.put(SS_META_CONST_VERSION, "11.4");
    // clusterName is read from the full config, not the filtered copy, to choose machines when no
    // other endpoint source exists.
    serviceJson.put(SS_META_CONST_STREAMURLS, getSupportedEndpoints(serviceConfig.getString("clusterName")));
    // Replaces any capabilities value copied from properties with the config's top-level
    // capabilities, normalized in StringUtil.LOWER mode.
    serviceJson.put(SS_META_CONST_CAPABILITIES, StringUtil.normalize(resource.get("capabilities").toString(), StringUtil.LOWER));

    } catch (Exception ex ) {
      ex.printStackTrace();
      throw new ClientException("Unable to build the resource of stream service " + serviceName, ex);
    }
      
    return serviceJson;
  }

  private String streamServiceCacheKey()
  {
    return "streamserver:" + serviceName;
  }
            
  /**
   * Returns null when no token should be published, the caller's portal token in federated
   * portal-token mode, or otherwise a newly generated token for this service.
   */
  private String computeAccessToken() throws Exception
  {
    String token  = null;
    try {
      SiteManager siteMgr = SiteManager.getInstance();
      SiteSecurityManager secMgr =  siteMgr.getSecurityManager();
      SecurityConfig secConfig = secMgr.getSecurityConfig();
      Resource res = new Resource(folder, serviceName, type);
      // Anonymous means esriEveryone may access the resource and the site is not in federated
      // portal-token mode; in that mode the token path is taken even when everyone has access.
      if( (AuthenticationMode.ARCGIS_PORTAL_TOKEN != secConfig.getAuthMode() ||
         !secMgr.isFederatedServer()) && siteMgr.getPermissionManager().
	 	         checkPermission(SpecialRoles.esriEveryone.toString(), res, null) )
     {
        // Anonymous access is permitted, no token is needed
        return null;
      }
      else
      {
        // The request is authenticated with the agstoken scheme and authorized on the same
        // resource before any token is returned.
        WebSecurityManager wsmgr = new WebSecurityManager(req, resp);
        wsmgr.authenticate(new String []{"agstoken"});
        wsmgr.authorize(res, null);
        List<String> opsAllowed = new ArrayList<String>();
        opsAllowed.add(SUBSCRIBE);
        // In federated portal-token mode no server token is generated: the request's token
        // parameter wins, then wsmgr's encrypted token, else null, and opsAllowed goes unused.
        if( AuthenticationMode.ARCGIS_PORTAL_TOKEN == secConfig.getAuthMode() &&
           secMgr.isFederatedServer() )
        {
          String portalToken = req.getParameter("token");
          if( portalToken != null && !portalToken.isEmpty() )
          {
            return portalToken;
          }
          portalToken = wsmgr.getEncryptedTokenString();
          if( portalToken != null && !portalToken.isEmpty() )
          {
            return portalToken;
          }
          return null;
         }
         else if( wsmgr.isUserAdmin() || wsmgr.isSuperUser() )
         {
            opsAllowed.add(BROADCAST);
         }

         // The token is bound to the user, the referer client and the service name as its id.
         TokenParams params = new TokenParams();
         params.setUsername(wsmgr.getUser());
         params.setClient("referer");
         params.setId(this.serviceName);
         params.setExpires("5");
         // folder_service_type,allowed_operations
         params.setInfo( (this.folder == null || this.folder.equals("") ? "/" : this.folder) +
                         "_" + this.serviceName + "_" + this.type + "," +
                         opsAllowed.toString() );
         // Info example: null folder, service "Trucks", type "StreamServer", non-admin gives
         // "/_Trucks_StreamServer,[subscribe]"; an admin gets "[subscribe, broadcast]".
         TokenManager tokenManager = SiteManager.getInstance().getAdminTokenManager();
         token = tokenManager.generateToken(params).getTokenString();
       }
    } catch(Exception ex ) {
      ex.printStackTrace();
      throw ex;
    }

    return token;
  }

  /**
   * Returns a one-element array whose single entry lists every discovered URL under one transport,
   * with the token attached when there is one.
   */
  private JSONArray getSupportedEndpoints(String clusterName) throws Exception
  {
    JSONArray endPoints = new JSONArray();
    JSONObject wsJson = new JSONObject();
    List<String> wsBaseURLs = new ArrayList<String>();

    SiteManager siteMgr = SiteManager.getInstance();
    final SecurityConfig secConfig = siteMgr.getSecurityManager().getSecurityConfig();

    // The token is computed before any URL lookup, so an authentication or authorization failure
    // ends the build first.
    final String token = computeAccessToken(); 
 
    if( siteMgr.getConfigStore().getSystemProperties().has("WebSocketContextURL") )
    {
      // If we have a custom WebSocket End Point value, use that instead 
      // of deducing the web socket url
  
      // Ex: WebSocketContextURL = "wss://gisserver.example:6443/agsapp"

      String websocketCtxURL = siteMgr.getConfigStore().getSystemProperties().
                               getString("WebSocketContextURL");
      URI uri = new URI(websocketCtxURL);
      String protocol = uri.getScheme();
      String host = uri.getHost();
      int port = uri.getPort();
      String app = uri.getPath();

      // URI reports -1 when the URL has no explicit port, so the port part is left out.
      if( port == -1)
      {
        wsBaseURLs.add(protocol + "://" + 
                       host  + 
                       (app.equals("") ? SS_APP_PATH : app) + SS_CONTEXT_PATH +
                       serviceName + "/" + SERVICE_TYPE);
      }
      else     
      {
        wsBaseURLs.add(protocol + "://" + 
                       host  + ":" + port + 
                       (app.equals("") ? SS_APP_PATH : app) + 
                        SS_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
      }
   }
   else
   {
      AGSConnector connector = AGSConnectorFactory.getConnector();
      JSONArray webAdaptors = connector.getAllWebAdaptors();

      for(int i=0; i<webAdaptors.length(); i++)
      {
        // Each adaptor entry is a JSON string parsed on its own; adaptors without
        // supportsWebSocket set to true are skipped.
        JSONObject webAdaptor = new JSONObject(webAdaptors.getString(i));
        if(webAdaptor.optBoolean("supportsWebSocket") == false)
          continue;

        if( webAdaptor.has("webAdaptorURL") )
        {
          // A comma-separated webAdaptorURL produces one endpoint per listed URL.
          String[] webAdaptorUrls = webAdaptor.getString("webAdaptorURL").split(",");
          for(final String url: webAdaptorUrls)
          {
            // Ex: wss://gisserver.example/agsapp/ws/services/<serviceName>/StreamServer
             wsBaseURLs.add(url + SS_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
          }
        }
        else
        {
          ClientUtil.logger().warning("Registered Web Adaptor (" +
          webAdaptor.get("id") + ") for Stream Services does not have a URL property");
        }
      }
 
      // Machine-based URLs are built only when no adaptor supplied a URL.
      if(wsBaseURLs.isEmpty())
      {
          //deduce WebSocket URLs
        String []machines = connector.getAllMachinesInCluster(clusterName);
        // With no cluster name or no machines, the local host's fully qualified name is used with
        // the default stream ports.
        if( clusterName == null || clusterName.equals("") || machines.length == 0 )
        {
          ClientUtil.logger().warning("There are no machines registered for " +
          "cluster name " + clusterName + " is empty or null.");    
          // HTTP and SSL are checked separately, so both a ws and a wss URL can be added; with
          // neither enabled the list stays empty.
          if( secConfig.isHttpEnabled() ) 
          {
            wsBaseURLs.add("ws://" + 
                           IPUtil.getFQLocalHost() + ":" +
                           ServerMachineConfig.DEFUALT_STREAM_WS_PORT + 
                           SS_APP_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
          }
          if( secConfig.isSslEnabled() ) 
          {
            wsBaseURLs.add("wss://" + 
                           IPUtil.getFQLocalHost() + ":" + 
                           ServerMachineConfig.DEFUALT_STREAM_WSS_PORT + 
                           SS_APP_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
          }
        }
        else
        {
          // Each machine gets up to two URLs, so two machines with HTTP and SSL enabled yield four
          // endpoints.
          for(final String machine: machines)
          {
            if( secConfig.isHttpEnabled() )
            {
              wsBaseURLs.add("ws://" + machine + ":" + 
                             ServerMachineConfig.DEFUALT_STREAM_WS_PORT + 
                             SS_APP_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
            }

            if( secConfig.isSslEnabled() )
            {
              wsBaseURLs.add("wss://" + machine + ":" + 
                             ServerMachineConfig.DEFUALT_STREAM_WSS_PORT + 
                             SS_APP_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
            }
          }
        } 
      }
    } 
        
    // The transport is always "ws", including for wss URLs.
    wsJson.put(SS_META_CONST_TRANSPORT, SS_META_CONST_WS);

    // The token member is left out when computeAccessToken returned null.
    if( token != null )
    {
      wsJson.put(SS_META_CONST_TOKEN, token);
    }
    wsJson.put(SS_META_CONST_URLS, new JSONArray(wsBaseURLs));
    endPoints.put(wsJson);

  return endPoints;
  }
}
