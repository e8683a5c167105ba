/* Stand-in for the host's parser of custom graph definitions (which vendor add-on a graph belongs to). */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class CustomGraphInfoParser {

	private static CustomGraphInfoParser parser = null;

	public static synchronized CustomGraphInfoParser getInstance() {
		if (parser == null) {
			parser = new CustomGraphInfoParser();
		}
		return parser;
	}

	/** No custom graph definitions are installed here, so no graph has custom info: null. */
	public Properties getSingleGraphInfo(String graphName) {
		return null;
	}
}
