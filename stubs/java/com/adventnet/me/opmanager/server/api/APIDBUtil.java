/* Stand-in for the host's API database helper: credential-map clean-up (recorded) and feature-usage tracking (logged). */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.start.opm.HostStartup;

public class APIDBUtil {

	private static APIDBUtil apiDBUtil = null;

	public static synchronized APIDBUtil getInstance() {
		if (apiDBUtil == null) {
			apiDBUtil = new APIDBUtil();
		}
		return apiDBUtil;
	}

	/* The credential-map tables are not part of the stand-in host; the request is recorded. */
	public void deleteCredMapTable(String tableName, Long moId) {
		HostStartup.recordActivity("APIDBUtil", "deleteCredMapTable", String.valueOf(moId), tableName);
	}

	/* Product usage tracking: nothing is tracked here, the call is only logged. */
	public void updateMETrackFeatureDetails(String featureName) {
		OpManagerLogger.printLog(4, "[APIDBUtil] Feature used: " + featureName);
	}
}
