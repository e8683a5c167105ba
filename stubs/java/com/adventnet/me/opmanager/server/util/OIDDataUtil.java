/* Stand-in for the host's OID/policy data: the status-poll policy name and interval of a device category. */
package com.adventnet.me.opmanager.server.util;

public class OIDDataUtil {

	private static OIDDataUtil oidDataUtil = null;

	public static synchronized OIDDataUtil getInstance() {
		if (oidDataUtil == null) {
			oidDataUtil = new OIDDataUtil();
		}
		return oidDataUtil;
	}

	/* The host keeps a status-poll policy per category and type; the stand-in names one per category. */
	public String getStatusPollingPolicyName(String category, String type) {
		return (category == null || category.isEmpty()) ? "Status Poll" : category + " Status Poll";
	}

	/* The host's per-category status-poll interval; the stand-in answers the host default, 300 seconds, for every category. */
	public int getStatusPollingInterval(String category) {
		return 300;
	}
}
