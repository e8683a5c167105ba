/* Stand-in for the host's virtualization helper: the hypervisor host types and the device-type assignment after discovery. */
package com.calvodex.opmanager.virtual.util;

import com.adventnet.start.opm.HostStartup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VirtualizationUtil {

	/* The host re-applies its virtualization type rules to the device; the stand-in has none, so the request is recorded. */
	public static void applyMOType(String deviceName, String type, String virtualType, String category) {
		HostStartup.recordActivity("VirtualizationUtil", "applyMOType", deviceName, "type=" + type + " virtualType=" + virtualType + " category=" + category);
	}

	/* OpManagerObject.VIRTUALTYPE values of hypervisor hosts. */
	public static List<String> getVirtualHostTypes() {
		return new ArrayList<String>(Arrays.asList("VMWareHost", "HyperVHost", "XenHost"));
	}
}
