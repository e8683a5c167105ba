/* Stand-in for the MSP central server's probe and customer directory. Only called on an MSP central server, which this
 * server is not: plain, the ids stand for themselves. */
package com.me.opmanager.itomee;

public class OpmeeHandler {

	private static OpmeeHandler handler = null;

	public static synchronized OpmeeHandler getInstance() {
		if (handler == null) {
			handler = new OpmeeHandler();
		}
		return handler;
	}

	public String getProbeDisplayName(long probeId) {
		return String.valueOf(probeId);
	}

	public String getCustomerName(String customerId) {
		return customerId;
	}
}
