/* Stand-in for the host's WMI helper: removal of a poll from the real-time (live graph) poll list. */
package com.adventnet.me.opmanager.server.hostresource;

public class WMIUtil {

	private static WMIUtil util = null;

	public static synchronized WMIUtil getInstance() {
		if (util == null) {
			util = new WMIUtil();
		}
		return util;
	}

	/** No real-time polls exist here (PolledData.rt_listener is always null), so there is nothing to remove. */
	public void removePD(Long pollId) {
	}
}
