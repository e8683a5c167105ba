/* Stand-in for the host's alarm API: the alarms the event API keeps in table Alert. */
package com.adventnet.nms.alertdb;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AlertAPI {

	private static AlertAPI alertAPI = null;

	public static synchronized AlertAPI getInstance() {
		if (alertAPI == null) {
			alertAPI = new AlertAPI();
		}
		return alertAPI;
	}

	public Alert checkOutIfAvailable(String entity) throws Exception {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT ENTITY FROM Alert WHERE ENTITY = ?")) {
			statement.setString(1, entity);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? new Alert(entity) : null;
			}
		}
	}

	public void deleteAlert(Alert alert, boolean flag) throws Exception {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM Alert WHERE ENTITY = ?")) {
			statement.setString(1, alert.entity);
			statement.executeUpdate();
		}
	}
}
