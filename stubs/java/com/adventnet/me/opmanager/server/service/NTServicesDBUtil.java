/* Stand-in for the host's Windows service monitor store: the services monitored per device (host table
 * NTServiceMonitor). */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NTServicesDBUtil {

	private static NTServicesDBUtil util = null;

	public static synchronized NTServicesDBUtil getInstance() {
		if (util == null) {
			util = new NTServicesDBUtil();
		}
		return util;
	}

	/** Number of Windows services monitored on the device (0 when unknown). */
	public int getDevNTServicesCount(Long deviceMoId) {
		if (deviceMoId == null) {
			return 0;
		}
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT COUNT(*) FROM NTServiceMonitor WHERE MOID = ?")) {
			statement.setLong(1, deviceMoId);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[NTServicesDBUtil] Unable to count the monitored services of " + deviceMoId, e);
			return 0;
		}
	}
}
