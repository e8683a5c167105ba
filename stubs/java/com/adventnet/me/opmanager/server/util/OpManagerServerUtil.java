/* Stand-in for the host's server utility: audit operation ids, and the WMI graphs that have one node per instance. */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OpManagerServerUtil {

	public static Map auditOperations = new Properties();

	static {
		String[] operations = { "webclient.audit.agent.download", "webclient.audit.agent.download.checksum", "webclient.audit.agent.conffile.update", "webclient.audit.agent.update", "webclient.audit.agent.delete" };
		for (int i = 0; i < operations.length; i++) {
			auditOperations.put(operations[i], String.valueOf(901 + i));
		}
	}

	// A new mutable list at every call
	public static List getDefaultWMIBasedMultipleNodeGraphs() {
		return new ArrayList(Arrays.asList("WMI-FreeDiskSpaceInMB", "WMI-FreeDiskSpaceInGB", "WMI-UsedDiskSpaceInMB", "WMI-UsedDiskSpaceInGB", "WMI-PartitionDetails"));
	}
}
