/* Stand-in for the host's host-resource (CPU/memory/disk) monitor API: removals are recorded. */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.start.opm.HostStartup;

public class HostResourceAPI {

	private static HostResourceAPI hostResourceAPI = null;

	public static synchronized HostResourceAPI getInstance() {
		if (hostResourceAPI == null) {
			hostResourceAPI = new HostResourceAPI();
		}
		return hostResourceAPI;
	}

	/* The host removes the device's host-resource monitors of that protocol; the request is recorded. */
	public void deleteObject(String deviceName, String protocol) {
		HostStartup.recordActivity("HostResourceAPI", "deleteObject", deviceName, "protocol=" + protocol);
	}
}
