/* Stand-in for the host's server utility: the host database is H2 in PostgreSQL mode. */
package com.adventnet.nms.util;

public class PureServerUtils {

	public static String getDatabaseName() {
		return "postgresql";
	}
}
