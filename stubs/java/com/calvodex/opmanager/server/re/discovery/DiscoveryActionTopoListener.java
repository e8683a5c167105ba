/* Stand-in for the host's discovery rule engine listener: re-running the discovery rules is recorded. */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.start.opm.HostStartup;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryActionTopoListener {

	private static DiscoveryActionTopoListener listener = null;

	public static synchronized DiscoveryActionTopoListener getInstance() {
		if (listener == null) {
			listener = new DiscoveryActionTopoListener();
		}
		return listener;
	}

	/* No rule engine is part of the stand-in host: the devices and rule sets handed over are recorded. */
	public void reRunRuleEngine(List<?> objects, List<?> ruleSets) {
		List<String> names = new ArrayList<String>();
		if (objects != null) {
			for (Object obj : objects) {
				names.add(obj instanceof ManagedObject ? ((ManagedObject) obj).getName() : String.valueOf(obj));
			}
		}
		HostStartup.recordActivity("DiscoveryActionTopoListener", "reRunRuleEngine", String.valueOf(names), "ruleSets=" + ruleSets);
	}
}
