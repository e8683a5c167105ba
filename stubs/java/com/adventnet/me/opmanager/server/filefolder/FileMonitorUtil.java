/* Stand-in for the host's file monitor poller: the file attributes an agent collected for a file monitor are handed
 * to it; it records what it was handed in the host activity table. */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.start.opm.HostStartup;

import java.util.Map;

public class FileMonitorUtil {

	public static void saveFileMonDataUsingAgent(FileMonitorObject fileMonitor, Map fileAttrData) {
		HostStartup.recordActivity("FileMonitorUtil", "saveFileMonDataUsingAgent", String.valueOf(fileMonitor.getFileMonitorID()), "lastPolledTime=" + fileMonitor.getLastPolledTime() + ", " + fileAttrData);
	}
}
