/* Stand-in for the host's alarm suppression settings: plain, no device has its alarms suppressed. */
package com.adventnet.me.opmanager.server.util;

public class SuppressAlarmDBUtil {

	public static boolean isDeviceInSuppressionState(String deviceName, String type) {
		return false;
	}
}
