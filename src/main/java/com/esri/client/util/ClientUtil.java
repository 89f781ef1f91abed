package com.esri.client.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ClientException;
import com.esri.client.UserRoles;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;

/**
 * Methods useful to more than one class.
 */
public final class ClientUtil {

    /**
     * Not final, so setLogger can replace it. logger() always returns the current one.
     */
    private static Logger logger;

    static {
        logger = Logger.getLogger("arcgis.handlers.rest");
    }

    public static final DatatypeFactory dfact;
    private static final SimpleDateFormat dateFormatter;
    static {
        // Any failure is rethrown as an Error, so class initialization fails rather than leaving
        // dfact or dateFormatter unset.
        try {
            dfact = DatatypeFactory.newInstance();
            dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
            // The zone is fixed to UTC, so every formatted date is in UTC regardless of the JVM
            // default.
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        } catch (Exception e) {
            throw new Error("Unable to create DatatypeFactory.", e);
        }
    }

    /**
     * Gets the logger for the system. This returns the 'arcgis.handlers.rest' logger. To
     * change the level of detail out the logs, call
     * <code>logger().setLevel(Level.ALL)</code> to output more or less than the
     * default.
     */
    public static Logger logger() {
        return logger;
    }

    /**
     * Changes the Logger for the system.
     */
    public static void setLogger(Logger logger) {
        ClientUtil.logger = logger;
    }

    /**
     * Returns true if this looks like JSON.
     * 
     * @param json
     *            The string to test.
     */
    public static boolean isJsonString(String json) {
        // (?s) lets the dot span newlines, so multi-line objects match. Only the outer braces are
        // checked: "  {\n}\n" is true, "[1]" is false.
        return json != null && json.matches("(?s)^\\s*\\{.*\\}\\s*$");
    }

    /**
     * Tests if the specified object is null or the JSONObject null object.
     */
    public static boolean isJSONNull(Object obj) {
        // JSONObject.NULL is a sentinel, so it is compared by identity.
        return (obj == null || obj == JSONObject.NULL);
    }

    /**
     * Parses a boolean string.
     */
    public static boolean bool(String val, boolean defaultVal) {
        // With defaultVal true, only "false" in any case gives false. With defaultVal false, only
        // "true" gives true. Null and other text give the default: bool("yes", true) is true,
        // bool("yes", false) is false.
        return (defaultVal ? !"false".equalsIgnoreCase(val) : "true".equalsIgnoreCase(val));
    }

    /**
     * Returns the Boolean value, or the default if it is null.
     */
    public static boolean bool(Boolean val, boolean defaultVal) {
        return (val == null ? defaultVal : val.booleanValue());
    }

    /**
     * @return true if the specified-array is null or has a length of 0; false
     *         otherwise
     */
    public static <T> boolean isEmptyArray(T[] arr) {
        return arr == null || arr.length <= 0;
    }

    /**
     * @return true if the specified collection is null or has a size of 0; false
     *         otherwise
     */
    public static <T> boolean isEmptyCollection(Collection<T> coll) {
        return coll == null || coll.size() <= 0;
    }

    /**
     * @return true if the specified array is null or has a length of 0; false
     *         otherwise
     */
    public static <T> boolean isEmptyJSONArray(JSONArray arr) {
        return arr == null || arr.length() <= 0;
    }

    /**
     * @return true if the string is null, the string is blank, or has a length of
     *         0; false otherwise
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Converts an int array to a JSONArray of double values.
     */
    public static JSONArray intToJsonArray(int[] ints) {
        if (ints == null)
            return null;
        JSONArray jArray = new JSONArray();
        for (int i : ints) {
            // Each int is widened, so 5 is stored as 5.0.
            jArray.put((double) i);
        }
        return jArray;
    }

    /**
     * A pass-through cache for this client. If an object exists in the cache
     * associated with the specified key object, it is returned; otherwise the object
     * returned from the callable's call method is returned after it is added to the
     * cache.
     * 
     * @param <T>
     *            The type of object to be cached
     * @param key
     *            The key identifying the object in the cache
     * @param callIfNotFound
     *            The callable to called if an object associated with the key is not
     *            found in the cache
     * @return The object if cached, or the object returned from the <code>call()</code>
     *         call
     */
    @SuppressWarnings("unchecked")
    public static <T> T passThruCache(String key, Callable<T> callIfNotFound) {
        if (key == null)
            throw new NullPointerException("key");
        Cache cache = CacheFactory.getCache();
        T value = (T) cache.get(key);
        // A cached null cannot be told from a miss, so the callable runs again.
        if (value != null)
            return value;

        // RuntimeExceptions propagate unchanged. Checked exceptions are wrapped in a
        // ClientException naming the key.
        try {
            value = callIfNotFound.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("Error creating object to be cached: " + key, e);
        }
        // Null results are never stored, so a null-returning callable is retried on every call.
        if (value != null)
            cache.put(key, value);
        return value;
    }

    /**
     * Converts an object to a string. If the object is null, null is returned; else
     * obj.toString().
     */
    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * Converts a UTC time to a date string.
     * 
     * @param utcTime
     *            The UTC time
     * @return A date string in the format "yyyy/MM/dd HH:mm:ss z", or null if the
     *         time is null or 0
     */
    public static String toDateString(Long utcTime) {
        String result = null;
        // Zero is treated like null and yields null.
        if (utcTime != null && utcTime != 0) {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(utcTime);
            // SimpleDateFormat is not thread-safe and this one instance is shared, so every format
            // call locks it.
            synchronized (dateFormatter) {
                result = dateFormatter.format(calendar.getTime());
            }
        }
        return result;
    }

    /**
     * Converts a UTC time to a date string.
     */
    public static String toDateString(Object utcTime) {
        if (utcTime == null)
            return null;

        try {
            // Accepts any object whose toString is a decimal long, such as a Long or "1000".
            // Unlike the Long overload, 0 is formatted as the epoch. Non-numeric text yields null.
            Long utc = Long.parseLong(utcTime.toString());
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(utc);
            synchronized (dateFormatter) {
                return dateFormatter.format(calendar.getTime());
            }
        } catch (NumberFormatException ignore) {
        }
        return null;
    }

    /**
     * Constructs a service name fully qualified with the specified folder name.
     * 
     * @param folderName
     *            e.g. "Facilities"
     * @param serviceName
     *            e.g. "FacilitiesDEMO"
     * @return The fully qualified service name, e.g. "Facilities/FacilitiesDEMO"
     */
    public static String getFullyQualifiedServiceName(String folderName, String serviceName) {
        StringBuilder fqName = new StringBuilder();
        // A blank folder is omitted: ("", "A") gives "A", and ("F", "A") gives "F/A".
        if (!isEmptyString(folderName))
            fqName.append(folderName).append("/");
        fqName.append(serviceName);
        return fqName.toString();
    }

    /**
     * Throws a NPE if the specified <code>object</code> is null.
     */
    public static void throwNPEIfNull(Object object) {
        if (object == null)
            throw new NullPointerException("Null parameter");
    }

    /**
     * Throws a NullPointerException if the a specified object is null.
     */
    public static void throwNPEIfNull(Object first, Object... rest) {
        if (first == null)
            throw new NullPointerException("Null parameter");
        for (Object obj : rest)
            if (obj == null)
                throw new NullPointerException("Null parameter");
    }

    /**
     * Returns a JSONArray of the "contents" objects of the elements of the given
     * array. Elements that are not objects or have no "contents" object are
     * skipped.
     * 
     * @param collection
     *            The collection array, may be null
     * @return JSONArray of content objects.
     */
    public static JSONArray toCollectionContentArray(JSONArray collection) {
        // Always returns a non-null array, which is empty for a null or empty input.
        JSONArray contentArray = new JSONArray();
        int length = collection == null ? 0 : collection.length();
        for (int i = 0; i < length; i++) {
            JSONObject element = collection.optJSONObject(i);
            if (element != null) {
                JSONObject content = element.optJSONObject("contents");
                if (content != null)
                    contentArray.put(content);
            }
        }
        return contentArray;
    }

    /**
     * Gets the MIME type for the specified image format
     * 
     * @param imageFormat
     *            The image format, e.g. "png"
     * @return MIME type for the specified image format
     */
    public static String getImageMimeType(String imageFormat) {
        String result;
        // Matching is case-insensitive and covers the whole string, so "PNG", "png8" and "png32"
        // all give image/png.
        if (isEmptyString(imageFormat)) {
            // unknown format, treated as binary data
            result = "application/octet-stream";
        } else if (imageFormat.matches("(?i)ai")) {
            result = "application/postscript";
        } else if (imageFormat.matches("(?i)bmp")) {
            result = "image/bmp";
        } else if (imageFormat.matches("(?i)gif")) {
            result = "image/gif";
        } else if (imageFormat.matches("(?i)(jpg|jpeg)")) {
            result = "image/jpeg";
        } else if (imageFormat.matches("(?i)(jpgpng)")) {
            result = null;
        } else if (imageFormat.matches("(?i)pdf")) {
            result = "application/pdf";
        } else if (imageFormat.matches("(?i)png(\\d*?)")) {
            result = "image/png";
        } else if (imageFormat.matches("(?i)ps")) {
            result = "application/postscript";
        } else if (imageFormat.matches("(?i)svg")) {
            result = "image/svg+xml";
        } else if (imageFormat.matches("(?i)(tif|tiff)")) {
            result = "image/tiff";
        } else {
            // unknown format, treated as binary data
            result = "application/octet-stream";
        }
        return result;
    }

    /**
     * Strips the folder, if any, from the specified service name
     * 
     * @param serviceName
     *            The name of the service, which may or may not include the folder
     * @return The service name without the folder
     */
    public static String getTrueServiceName(String serviceName) {
        // Only text up to the first slash is dropped, so "A/B/C" gives "B/C".
        if (serviceName != null && serviceName.contains("/"))
            return serviceName.substring((serviceName.indexOf("/") + 1));
        return serviceName;
    }

    /**
     * Gets the login username name from the UserRoles.
     * 
     * @param userRoles
     *            The UserRoles to get the username from
     * @return The part after "::" if present, otherwise the whole user name; an
     *         empty string if userRoles is null
     */
    public static String getLoggedInUsername(UserRoles userRoles) {
        String username = "";
        if (userRoles != null) {
            // If getUserName returns null, null is returned rather than "".
            username = userRoles.getUserName();
            if (!isEmptyString(username)) {
                // "domain::user" gives "user". With more parts, "a::b::c" gives "b".
                String[] nameParts = username.split("::");
                if (nameParts != null && nameParts.length >= 2) {
                    username = nameParts[1];
                }
            }
        }
        return username;
    }

    /**
     * Converts a JSONArray to a comma delimited list of string values.
     * 
     * @param array
     *            JSON array, presumably of strings.
     * @param returnIfNullOrEmpty
     *            Returned if array is null or empty.
     * 
     * @return A comma delimited list of string values corresponding to each element in
     *         the JSON array. If the array is null or empty, the returnIfNullOrEmpty
     *         is returned.
     */
    public static String jsonArrayToCSV(JSONArray array, String returnIfNullOrEmpty) {
        // Null and empty both return the fallback, which may itself be null.
        final int len = array == null ? 0 : array.length();
        if (len == 0) {
            return returnIfNullOrEmpty;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // The separator is ", ", so ["a","b"] gives "a, b".
            sb.append((i > 0 ? ", " : "") + array.opt(i));
        }
        return sb.toString();
    }

}
