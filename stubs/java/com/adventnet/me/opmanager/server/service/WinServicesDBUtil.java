/* Stand-in for the host's Windows service store: the services monitored on a device by its name (host tables
 * NTServiceMonitor and ManagedObject). */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class WinServicesDBUtil {

	private static WinServicesDBUtil util = null;

	public static synchronized WinServicesDBUtil getInstance() {
		if (util == null) {
			util = new WinServicesDBUtil();
		}
		return util;
	}

	/** Vector of NTService monitored on the device (empty when none). */
	public Vector getServices(String deviceName) {
		Vector services = new Vector();
		String sql = "SELECT s.SERVICENAME FROM NTServiceMonitor s JOIN ManagedObject m ON s.MOID = m.MOID WHERE m.NAME = ? ORDER BY s.SERVICENAME";
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(sql)) {
			statement.setString(1, deviceName);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					services.add(new NTService(rs.getString(1)));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[WinServicesDBUtil] Unable to read the monitored services of " + deviceName, e);
		}
		return services;
	}
}
