/* Stand-in for the host's naming utility: device names qualified with the server's DNS domain. */
package com.adventnet.nms.util;

public class NetWatchUtil {

	// plain: the server has no DNS domain configured
	public static String getDomainName(String arg) {
		return "";
	}

	public static String getRealName(String name, String domainName) {
		if (name == null || domainName == null || domainName.equals("") || name.indexOf('.') != -1) {
			return name;
		}
		return name + "." + domainName;
	}
}
