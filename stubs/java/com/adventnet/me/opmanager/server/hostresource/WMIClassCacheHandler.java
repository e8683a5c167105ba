/* Stand-in for the host's WMI class cache: the WMI definition of a monitor, read from the host tables WMIPolledData
 * joined to WMIClass. */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WMIClassCacheHandler {

	private static WMIClassCacheHandler handler = null;

	public static synchronized WMIClassCacheHandler getInstance() {
		if (handler == null) {
			handler = new WMIClassCacheHandler();
		}
		return handler;
	}

	/** The WMI definition of the collect-data name, or null when there is none. */
	public WMIClassCache getWMIClassCache(String collectDataName) {
		if (collectDataName == null) {
			return null;
		}
		String sql = "SELECT wc.NAMESPACE, wc.CLASSNAME, wp.EXPRESSION, wp.CRITERIA, wp.INSTANCE FROM WMIPolledData wp JOIN WMIClass wc ON wp.CLASSID = wc.CLASSID WHERE wp.COLLECTDATANAME = ?";
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(sql)) {
			statement.setString(1, collectDataName);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					return new WMIClassCache(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[WMIClassCacheHandler] Unable to read the WMI definition of " + collectDataName, e);
		}
		return null;
	}
}
