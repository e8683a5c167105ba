/* Stand-in for the host's process monitor store: the processes monitored per device (host table ProcessMonitor). */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProcessMonitorDBUtil {

	private static ProcessMonitorDBUtil util = null;

	public static synchronized ProcessMonitorDBUtil getInstance() {
		if (util == null) {
			util = new ProcessMonitorDBUtil();
		}
		return util;
	}

	/** Number of processes monitored on the device (0 when unknown). */
	public long getDeviceProcessCount(Long deviceMoId) {
		if (deviceMoId == null) {
			return 0;
		}
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT COUNT(*) FROM ProcessMonitor WHERE MOID = ?")) {
			statement.setLong(1, deviceMoId);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[ProcessMonitorDBUtil] Unable to count the monitored processes of " + deviceMoId, e);
			return 0;
		}
	}
}
