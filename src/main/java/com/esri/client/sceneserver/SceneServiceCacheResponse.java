/*
 * Wraps one HTTP response from a scene cache request, exposing its body stream, length,
 * Content-Type and ETag header. close releases the underlying response when it is a
 * CloseableHttpResponse, so it belongs after the body from asInputStream has been read. The static
 * parseJSONResponse reads a whole response as text in the entity's declared charset, or the JVM
 * default, parses it into a JSONObject and removes three bookkeeping members.
 */
package com.esri.client.sceneserver;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;

public class SceneServiceCacheResponse {
    
    private final HttpResponse httpResponse;
    
    public SceneServiceCacheResponse(HttpResponse response) {
        httpResponse = response;
    }
        
    /**
     * Returns whatever length the entity reports; HttpEntity reports a negative value when the
     * length is unknown.
     */
    public long getContentLength() {
        return httpResponse.getEntity().getContentLength();
    }
    
    /**
     * Returns null for a response without a body; an IOException from getContent is rethrown
     * unchecked.
     */
    public InputStream asInputStream() {
        try {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null)
                return null;

            return httpEntity.getContent();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
        
    public String getContentType() {
        Header contentType = httpResponse.getFirstHeader("Content-Type");
        return (contentType == null) ? null : contentType.getValue();
    }
    
    public String getETag() {
        Header eTag = httpResponse.getFirstHeader("ETag");
        return (eTag == null) ? null : eTag.getValue();
    }
    
    public void close() {
        try {
            // Any exception raised while closing is discarded, so close never throws.
            if (httpResponse != null && httpResponse instanceof CloseableHttpResponse)
                ((CloseableHttpResponse)httpResponse).close();
        } catch (Exception e) { }
    }
    
    public static JSONObject parseJSONResponse(HttpResponse httpResponse) {
        InputStream is = null;
        try {
            HttpEntity entity = httpResponse.getEntity();
            // Charset is resolved first because IOUtils.toString needs it to decode the bytes.
            String charset = parseContentEncoding(entity);

            is = entity.getContent();
            String jsonResponse = IOUtils.toString(is, charset);

            return stripCouchDBMembers(jsonResponse);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed in the finally block whether parsing succeeds or throws.
                if (is != null)
                    is.close();
            } catch (Exception e) { /* ignore */ }
        }
    }
    
    /**
     * For "application/json; charset=UTF-8" this yields "UTF-8"; with no charset parameter or no
     * Content-Type header it falls back to the default charset name.
     */
    private static String parseContentEncoding(HttpEntity entity) {
        ContentType contentType = ContentType.get(entity);
        Charset charset = (contentType == null) ? null : contentType.getCharset();
        return (charset == null) ? Charset.defaultCharset().toString() : charset.toString();
    }
    
    /**
     * Only top-level members are removed; nested objects keep any "_id", "created" or "expires"
     * keys.
     */
    private static JSONObject stripCouchDBMembers(String jsonResponse) {
        JSONObject jsonObject = new JSONObject(jsonResponse);
        jsonObject.remove("_id");
        jsonObject.remove("created");
        jsonObject.remove("expires");
        return jsonObject;
    }
}
