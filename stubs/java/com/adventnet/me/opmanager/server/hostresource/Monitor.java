/* Stand-in for the host's in-memory monitor cache of the top CPU / memory consuming processes per device: keeps the
 * latest figures per agent and records each update in the host activity table. */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.start.opm.HostStartup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Monitor {

	private static Monitor monitor = null;
	private final Map<String, String> topProcessCPU = new ConcurrentHashMap<>();
	private final Map<String, String> topProcessMem = new ConcurrentHashMap<>();

	public static synchronized Monitor getInstance() {
		if (monitor == null) {
			monitor = new Monitor();
		}
		return monitor;
	}

	public void setTop3ProcessCPUInMemory(String agent, String topProcessData) {
		put(topProcessCPU, agent, topProcessData);
		HostStartup.recordActivity("Monitor", "setTop3ProcessCPUInMemory", agent, topProcessData);
	}

	public void setTop3ProcessMemInMemory(String agent, String topProcessData) {
		put(topProcessMem, agent, topProcessData);
		HostStartup.recordActivity("Monitor", "setTop3ProcessMemInMemory", agent, topProcessData);
	}

	private static void put(Map<String, String> map, String agent, String data) {
		if (agent == null) {
			return;
		}
		if (data == null) {
			map.remove(agent);
		} else {
			map.put(agent, data);
		}
	}
}
