/* Stand-in for the host's ManagedObject table helper: looks devices up by MOID in the ManagedObject table. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MODBUtil {

	private static MODBUtil modbUtil = null;

	public static synchronized MODBUtil getInstance() {
		if (modbUtil == null) {
			modbUtil = new MODBUtil();
		}
		return modbUtil;
	}

	/* ManagedObject.NAME of the device with that MOID, or null when there is none. */
	public String getMONameForId(Long moId) {
		if (moId == null) {
			return null;
		}
		try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT NAME FROM ManagedObject WHERE MOID = ?")) {
			ps.setLong(1, moId.longValue());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[MODBUtil] Unable to get the device name for MOID " + moId, e);
			return null;
		}
	}
}
