/* Stand-in for the host's user scoping: which devices a user may act on. */
package com.adventnet.me.opmanager.server.util;

public class UserUtil {

	private static UserUtil userUtil = null;

	public static synchronized UserUtil getInstance() {
		if (userUtil == null) {
			userUtil = new UserUtil();
		}
		return userUtil;
	}

	/* The stand-in has one user, the administrator, who sees every device: the names are answered unchanged. */
	public String getValidDeviceNames(String userName, String deviceNames) {
		return deviceNames;
	}
}
