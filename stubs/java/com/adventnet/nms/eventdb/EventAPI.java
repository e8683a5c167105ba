/* Stand-in for the host's event API: records each event in table Event and keeps the entity's alarm in table Alert
 * (severity 5 clears it). */
package com.adventnet.nms.eventdb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;

public class EventAPI {

	private static EventAPI eventAPI = null;

	public static synchronized EventAPI getInstance() {
		if (eventAPI == null) {
			eventAPI = new EventAPI();
		}
		return eventAPI;
	}

	public void addEvent(Event event) throws Exception {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO Event (SOURCE, ENTITY, CATEGORY, SEVERITY, TEXT, TTIME, ALARMCODE, EVENTTYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			statement.setString(1, event.source);
			statement.setString(2, event.entity);
			statement.setString(3, event.category);
			statement.setInt(4, event.severity);
			statement.setString(5, event.text);
			statement.setLong(6, event.time);
			statement.setString(7, event.properties.getProperty("ALARMCODE"));
			statement.setString(8, event.properties.getProperty("EVENTTYPE"));
			statement.executeUpdate();
		}
		String alarmSQL = event.severity == 5 ? "DELETE FROM Alert WHERE ENTITY = ?" : "MERGE INTO Alert (ENTITY, SOURCE, SEVERITY, TEXT, MODTIME) KEY (ENTITY) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(alarmSQL)) {
			statement.setString(1, event.entity);
			if (event.severity != 5) {
				statement.setString(2, event.source);
				statement.setInt(3, event.severity);
				statement.setString(4, event.text);
				statement.setLong(5, event.time);
			}
			statement.executeUpdate();
		}
		OpManagerLogger.printLog(3, "Event added: " + event.source + " " + event.entity + " severity " + event.severity + " : " + event.text);
	}
}
