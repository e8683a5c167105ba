/* Stand-in for the host's domain-controller helper: sets a DC device's properties (its version number). */
package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.start.opm.HostStartup;

import java.util.Map;

public class DCUtil {

	public DCUtil() {
	}

	/* The host queries the domain controller over WMI here; no DC is reachable from the stand-in, so the object is left
	   as it is and the request is recorded. */
	public void queryAndSetPropertiesForDC(DCObject dcObject) {
		if (dcObject == null) {
			return;
		}
		HostStartup.recordActivity("DCUtil", "queryAndSetPropertiesForDC", dcObject.getName(), "versionNumber=" + dcObject.getVersionNumber());
	}

	/* Takes the version number from the properties the agent collected (top level or its ADPROPS_WMI map) when present. */
	public void setPropertiesForDC(DCObject dcObject, Map<?, ?> dcProps) {
		if (dcObject == null) {
			return;
		}
		String version = findVersion(dcProps);
		if (version == null && dcProps != null && dcProps.get("ADPROPS_WMI") instanceof Map) {
			version = findVersion((Map<?, ?>) dcProps.get("ADPROPS_WMI"));
		}
		if (version != null) {
			dcObject.setVersionNumber(version);
		}
		HostStartup.recordActivity("DCUtil", "setPropertiesForDC", dcObject.getName(), "versionNumber=" + dcObject.getVersionNumber() + " props=" + dcProps);
	}

	private static String findVersion(Map<?, ?> props) {
		if (props == null) {
			return null;
		}
		for (Object key : props.keySet()) {
			if (key == null) {
				continue;
			}
			String k = key.toString();
			if (k.equalsIgnoreCase("VersionNumber") || k.equalsIgnoreCase("Version")) {
				Object value = props.get(key);
				if (value != null && !value.toString().trim().isEmpty()) {
					return value.toString().trim();
				}
			}
		}
		return null;
	}
}
