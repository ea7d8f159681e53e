// Stand-in for Google Analytics (not served): only what the app calls.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores event fields under plain-word keys, unlike the real builder's own field keys.
 */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("category", category);
		builder.mMap.put("action", action);
		builder.mMap.put("label", label);
		builder.mMap.put("value", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
