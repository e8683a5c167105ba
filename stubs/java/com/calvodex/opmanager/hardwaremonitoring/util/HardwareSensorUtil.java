/* Stand-in for the host's hardware monitoring helper. */
package com.calvodex.opmanager.hardwaremonitoring.util;

import com.adventnet.start.opm.HostStartup;

public class HardwareSensorUtil {

	/* Hardware monitoring is not part of the stand-in host: no device has it. */
	public static boolean isHWMonitored(Long moId) {
		return false;
	}

	public static void enableorDisableHWforDevice(String deviceName, String enable) {
		HostStartup.recordActivity("HardwareSensorUtil", "enableorDisableHWforDevice", deviceName, "enable=" + enable);
	}
}
