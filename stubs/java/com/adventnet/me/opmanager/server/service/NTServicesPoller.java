/* Stand-in for the host's Windows service poller: the service data an agent collected is handed to it; it records
 * what it was handed in the host activity table. */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.start.opm.HostStartup;

import java.util.Map;

public class NTServicesPoller {

	public NTServicesPoller() {
	}

	public void saveNTpollsUsingAgent(Map servicesData) {
		HostStartup.recordActivity("NTServicesPoller", "saveNTpollsUsingAgent", String.valueOf(servicesData.get("deviceName")), servicesData.toString());
	}
}
