/* Stand-in for the host's data-collection thread settings. Plain: none are configured, so callers keep their defaults. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpmCommonUtil {

	private static OpmCommonUtil util = null;

	public static synchronized OpmCommonUtil getInstance() {
		if (util == null) {
			util = new OpmCommonUtil();
		}
		return util;
	}

	public Properties readTheConfFile() {
		return new Properties();
	}
}
