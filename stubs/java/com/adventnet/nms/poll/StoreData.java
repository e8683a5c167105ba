/* Stand-in for the host's StoreData: stores the values of a CollectedInfo, one row of the host table StatsData per
 * (PolledData, instance, value), and sets PolledData.LASTTIMEVALUE to the collection time. */
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.util.Vector;

public class StoreData {

	private CollectedInfo info = null;

	public StoreData() {
	}

	/** Stores the info right away. */
	public StoreData(CollectedInfo info) {
		this.info = info;
		storeData();
	}

	public void setColinfo(CollectedInfo info) {
		this.info = info;
	}

	public void storeData() {
		if (info == null) {
			return;
		}
		long time = info.getTime();
		for (String key : info.getValueKeys()) {
			PolledData pd = info.getPolledData(key);
			Vector instances = info.getInstances(key);
			Vector values = info.getValue(key);
			String agent = (info.getAgent() != null) ? info.getAgent() : pd.getAgent();
			try (PreparedStatement insert = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO StatsData (POLLID, PDKEY, AGENT, INSTANCE, VAL, TTIME) VALUES (?, ?, ?, ?, ?, ?)")) {
				for (int i = 0; i < values.size(); i++) {
					insert.setObject(1, pd.getId());
					insert.setString(2, key);
					insert.setString(3, agent);
					insert.setString(4, (instances.get(i) == null) ? null : instances.get(i).toString());
					insert.setString(5, (values.get(i) == null) ? null : values.get(i).toString());
					insert.setLong(6, time);
					insert.executeUpdate();
				}
				String where = (pd.getId() != null) ? "ID = ?" : "NAME = ? AND AGENT = ? AND OID = ?";
				try (PreparedStatement update = ConnectionPool.getInstance().getPreparedStatement("UPDATE PolledData SET LASTTIMEVALUE = ? WHERE " + where)) {
					update.setLong(1, time);
					if (pd.getId() != null) {
						update.setLong(2, pd.getId());
					} else {
						update.setString(2, pd.getName());
						update.setString(3, pd.getAgent());
						update.setString(4, pd.getOid());
					}
					update.executeUpdate();
				}
				pd.setLastTimeValue(time);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "[StoreData] Unable to store the collected data of " + key, e);
			}
		}
	}
}
