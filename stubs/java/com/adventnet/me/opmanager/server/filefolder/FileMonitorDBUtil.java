/* Stand-in for the host's file monitor store: the file monitors of a device (host tables filemonitors and
 * filemonitorsvsmoid) and their alarm status. */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.start.opm.HostStartup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileMonitorDBUtil {

	private static FileMonitorDBUtil util = null;

	public static synchronized FileMonitorDBUtil getInstance() {
		if (util == null) {
			util = new FileMonitorDBUtil();
		}
		return util;
	}

	/** Monitor id (Long) -> FileMonitorObject of every file monitor of the device; empty when none. */
	public static Map getAllFileMonitorsForDevice(Long deviceMoId) {
		Map<Long, FileMonitorObject> monitors = new LinkedHashMap<>();
		if (deviceMoId == null) {
			return monitors;
		}
		String sql = "SELECT f.FILEMONITORID, f.FILEPATH, f.POLLINTERVAL FROM filemonitors f JOIN filemonitorsvsmoid v ON f.FILEMONITORID = v.FILEFOLDERMONITORID WHERE v.DEVICEID = ? ORDER BY f.FILEMONITORID";
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(sql)) {
			statement.setLong(1, deviceMoId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					long monitorId = rs.getLong(1);
					monitors.put(monitorId, new FileMonitorObject(monitorId, rs.getString(2), rs.getInt(3)));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[FileMonitorDBUtil] Unable to read the file monitors of " + deviceMoId, e);
		}
		return monitors;
	}

	/** Sets the monitor's alarm status (filemonitors.STATUS) to the severity and records the update. */
	public void updateFileMonitorStatus(long monitorId, String monitorType, int severity, int arg3, int arg4) {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("UPDATE filemonitors SET STATUS = ? WHERE FILEMONITORID = ?")) {
			statement.setInt(1, severity);
			statement.setLong(2, monitorId);
			statement.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[FileMonitorDBUtil] Unable to update the status of file monitor " + monitorId, e);
		}
		HostStartup.recordActivity("FileMonitorDBUtil", "updateFileMonitorStatus", String.valueOf(monitorId), "type=" + monitorType + ", severity=" + severity + ", args=" + arg3 + "," + arg4);
	}
}
