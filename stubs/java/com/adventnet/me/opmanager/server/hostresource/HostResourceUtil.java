/* Stand-in for the host's host-resource settings: how many top CPU / memory consuming processes to keep. */
package com.adventnet.me.opmanager.server.hostresource;

public class HostResourceUtil {

	private static final int TOP_PROCESS_COUNT = 3;
	private static HostResourceUtil util = null;

	public static synchronized HostResourceUtil getInstance() {
		if (util == null) {
			util = new HostResourceUtil();
		}
		return util;
	}

	public int getTopCPUProcessCount() {
		return TOP_PROCESS_COUNT;
	}

	public int getTopMemoryProcessCount() {
		return TOP_PROCESS_COUNT;
	}
}
