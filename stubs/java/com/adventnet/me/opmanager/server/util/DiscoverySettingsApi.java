/* Stand-in for the host's discovery settings API: deleting a device removes it from the topology tables
   (ManagedObject, TopoObject, OpManagerObject, Node) together with its PolledData rows. As the host's device-delete
   listener does, a device mapped to an agent is first handed to AgentDetailsUtil.handleAgentDeletion. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.start.opm.HostStartup;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class DiscoverySettingsApi {

	private static DiscoverySettingsApi handle = null;

	public static synchronized DiscoverySettingsApi getHandle() {
		if (handle == null) {
			handle = new DiscoverySettingsApi();
		}
		return handle;
	}

	/* Answers the error code: 0 deleted, 1 no such device or the delete failed. */
	public static int deleteObject(String userId, String deviceName) {
		if (deviceName == null || deviceName.isEmpty()) {
			return 1;
		}
		try {
			if (AgentDetailsUtil.isAgentDevice(deviceName)) {
				AgentDetailsUtil.handleAgentDeletion(deviceName, null);
			}
			Connection con = ConnectionPool.getInstance().getConnection();
			int pdCount;
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM PolledData WHERE LOWER(AGENT) = LOWER(?) OR PARENTOBJ = ?")) {
				ps.setString(1, deviceName);
				ps.setString(2, deviceName);
				pdCount = ps.executeUpdate();
			}
			int moCount = 0;
			for (String table : new String[]{"Node", "OpManagerObject", "TopoObject", "ManagedObject"}) {
				try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE NAME = ?")) {
					ps.setString(1, deviceName);
					int count = ps.executeUpdate();
					if (table.equals("ManagedObject")) {
						moCount = count;
					}
				}
			}
			HostStartup.recordActivity("DiscoverySettingsApi", "deleteObject", deviceName, "userId=" + userId + " managedObjectRows=" + moCount + " polledDataRows=" + pdCount);
			OpManagerLogger.printLog(3, "[DiscoverySettingsApi] Deleted device " + deviceName + " (" + moCount + " device row, " + pdCount + " polled data rows)");
			return moCount > 0 ? 0 : 1;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[DiscoverySettingsApi] Unable to delete device " + deviceName, e);
			return 1;
		}
	}
}
