package com.esri.client.ags;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Methods useful to read the symbols of a layer's renderer.
 */
public final class SymbolUtil {

	private SymbolUtil() {
	}

	/**
	 * Finds, among the symbols of a renderer (its symbol, default symbol, unique value and class break symbols), the
	 * picture symbol whose url is the specified image hash.
	 * 
	 * @param renderer
	 *            The renderer JSON, may be null
	 * @param imageHash
	 *            The image hash, e.g. "471E7E31"
	 * @return The picture symbol, or null if the renderer has none with that image hash
	 */
	public static JSONObject getPictureSymbolFromRenderer(JSONObject renderer, String imageHash) {
		if (renderer == null)
			return null;
		JSONObject symbol = getPictureSymbol(renderer.optJSONObject("symbol"), imageHash);
		if (symbol == null)
			symbol = getPictureSymbol(renderer.optJSONObject("defaultSymbol"), imageHash);
		if (symbol == null)
			symbol = getPictureSymbol(renderer.optJSONArray("uniqueValueInfos"), imageHash);
		if (symbol == null)
			symbol = getPictureSymbol(renderer.optJSONArray("classBreakInfos"), imageHash);
		return symbol;
	}

	private static JSONObject getPictureSymbol(JSONArray infos, String imageHash) {
		int length = infos == null ? 0 : infos.length();
		for (int i = 0; i < length; i++) {
			JSONObject info = infos.optJSONObject(i);
			JSONObject symbol = info == null ? null : getPictureSymbol(info.optJSONObject("symbol"), imageHash);
			if (symbol != null)
				return symbol;
		}
		return null;
	}

	private static JSONObject getPictureSymbol(JSONObject symbol, String imageHash) {
		if (symbol != null && symbol.optString("type").matches("esriP[MF]S")
				&& imageHash.equals(symbol.optString("url")))
			return symbol;
		return null;
	}
}
