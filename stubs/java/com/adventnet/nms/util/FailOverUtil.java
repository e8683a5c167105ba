/* Stand-in for the host's failover settings: no standby server is configured here. */
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil {

	// plain: no "Primary Server"/"Secondary Server" entries, as on a server without failover
	public static Properties getFailoverDetails() {
		return new Properties();
	}
}
