/* Stand-in for the host's process poller: the process data an agent collected is handed to it; it records what it
 * was handed in the host activity table. */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.start.opm.HostStartup;

import java.util.Map;

public class ProcessPoller {

	private static ProcessPoller poller = null;

	public static synchronized ProcessPoller getInstance() {
		if (poller == null) {
			poller = new ProcessPoller();
		}
		return poller;
	}

	public void saveProcessesdataUsingAgent(Map processData) {
		HostStartup.recordActivity("ProcessPoller", "saveProcessesdataUsingAgent", String.valueOf(processData.get("deviceName")), processData.toString());
	}
}
