/* Stand-in for the host's discovery helper: rediscovery settings and the device/display name an agent's device gets. */
package com.adventnet.me.opmanager.server.discovery;

import java.util.Properties;

public class DiscoveryUtil {

	private static DiscoveryUtil discoveryUtil = null;

	/* Which device properties rediscovery may change; the stand-in lets the IP address follow the device. */
	public static Properties rediscProps = new Properties();

	static {
		rediscProps.setProperty("IPADDRESS", "true");
	}

	public static synchronized DiscoveryUtil getInstance() {
		if (discoveryUtil == null) {
			discoveryUtil = new DiscoveryUtil();
		}
		return discoveryUtil;
	}

	/* The host may rename agent devices by its naming settings; the stand-in has none, so the given names are answered. */
	public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String deviceName) {
		Properties props = new Properties();
		if (deviceName != null) {
			props.setProperty("DeviceName", deviceName);
		}
		if (displayName != null) {
			props.setProperty("DisplayName", displayName);
		}
		return props;
	}
}
