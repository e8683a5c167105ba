/* Stand-in for the host's failover-service settings: failover is not enabled here. */
package com.adventnet.me.itom.framework.fos;

public class ITOMFosUtil {

	private static ITOMFosUtil fosUtil = null;

	public static synchronized ITOMFosUtil getInstance() {
		if (fosUtil == null) {
			fosUtil = new ITOMFosUtil();
		}
		return fosUtil;
	}

	public boolean isMickeyFosEnabled() {
		return false;
	}

	// plain: no failover peer
	public String getFosHostName(boolean primary) {
		return null;
	}

	// plain: no virtual IP configured
	public String getVirtualIP() {
		return "";
	}
}
