/* Stand-in for the host's data collection audit: records each failed collection (one error message per PolledData)
 * in the host table DataCollectionFailure. */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.sql.PreparedStatement;
import java.util.Map;

public class DataCollectionAudit {

	private static DataCollectionAudit audit = null;

	public static synchronized DataCollectionAudit getInstance() {
		if (audit == null) {
			audit = new DataCollectionAudit();
		}
		return audit;
	}

	public void logFailure(CollectedInfo info) {
		if (info == null) {
			return;
		}
		Map<String, String> errors = info.getErrorMessages();
		if (errors.isEmpty()) {
			return;
		}
		long time = (info.getTime() > 0) ? info.getTime() : System.currentTimeMillis();
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO DataCollectionFailure (POLLID, PDKEY, ERRORMESSAGE, TTIME) VALUES (?, ?, ?, ?)")) {
			for (Map.Entry<String, String> error : errors.entrySet()) {
				PolledData pd = info.getPolledData(error.getKey());
				statement.setObject(1, (pd == null) ? null : pd.getId());
				statement.setString(2, error.getKey());
				statement.setString(3, error.getValue());
				statement.setLong(4, time);
				statement.executeUpdate();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[DataCollectionAudit] Unable to record the failed collection " + errors, e);
		}
	}
}
