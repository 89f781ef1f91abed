/*
 * Stand-in for ArcGIS Server's com.esri.arcgis.discovery.security.manager.StreamManager, which can't be had here.
 * A plain stream merge: a request asks for a streamed answer with the header "X-Esri-Stream: true", and a streamed
 * part names the id of the stream that it belongs to with the header "X-Esri-Stream-Part".
 */
package com.esri.arcgis.discovery.security.manager;

import com.esri.client.util.IOUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the responses of stream requests under their ids, and merges streamed parts into them.
 */
public class StreamManager {
	public static final String STREAM_HEADER = "X-Esri-Stream";
	public static final String STREAM_PART_HEADER = "X-Esri-Stream-Part";

	private final Map<String, HttpServletResponse> responses = new ConcurrentHashMap<String, HttpServletResponse>();
	private final Set<String> merged = ConcurrentHashMap.newKeySet();

	/**
	 * @return true if the request asks for a streamed answer
	 */
	public boolean isStreamRequest(HttpServletRequest request) {
		return "true".equalsIgnoreCase(request.getHeader(STREAM_HEADER));
	}

	/**
	 * @return The id of the stream that the request carries a part of, or null if it carries none
	 */
	public String isStreamResponse(HttpServletRequest request) {
		return request.getHeader(STREAM_PART_HEADER);
	}

	/**
	 * Keeps the response of a stream request under its id.
	 */
	public void writeToResponse(String id, HttpServletResponse response) {
		responses.put(id, response);
	}

	/**
	 * Writes the body of a streamed part into the response kept under its id.
	 */
	public void readFromRequest(String id, HttpServletRequest request) throws IOException {
		HttpServletResponse response = responses.get(id);
		if (response == null)
			throw new IllegalStateException("No stream request with id " + id);
		response.getOutputStream().write(IOUtil.readFromStream(request.getInputStream()));
		response.flushBuffer();
		merged.add(id);
	}

	/**
	 * Nothing merges in the background here, so there is nothing to wait for.
	 *
	 * @return true if a part was merged into the response of the stream with this id
	 */
	public boolean awaitIfMergeInProgress(String id, long timeout, TimeUnit unit) {
		return merged.contains(id);
	}
}
