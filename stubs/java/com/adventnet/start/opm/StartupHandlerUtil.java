/* Stand-in for the host's start-up state: this server is the primary server. */
package com.adventnet.start.opm;

public class StartupHandlerUtil {

	private static StartupHandlerUtil util = null;

	public static synchronized StartupHandlerUtil getInstance() {
		if (util == null) {
			util = new StartupHandlerUtil();
		}
		return util;
	}

	public boolean isPrimaryServer() {
		return true;
	}
}
