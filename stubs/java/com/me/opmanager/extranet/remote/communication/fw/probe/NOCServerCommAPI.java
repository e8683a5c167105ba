/* Stand-in for the probe's link to its central server. Only called on a probe, which this server is not: plain, no region. */
package com.me.opmanager.extranet.remote.communication.fw.probe;

public class NOCServerCommAPI {

	private static NOCServerCommAPI commAPI = null;

	public static synchronized NOCServerCommAPI getInstance() {
		if (commAPI == null) {
			commAPI = new NOCServerCommAPI();
		}
		return commAPI;
	}

	public String getRegionDisplayName() {
		return "";
	}
}
