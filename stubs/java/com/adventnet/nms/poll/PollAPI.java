/* Stand-in for the host's poll API: reads, adds and modifies the rows of the host table PolledData
 * (key = NAME TAB AGENT TAB OID). */
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PollAPI {

	private static PollAPI pollAPI = null;

	public static synchronized PollAPI getInstance() {
		if (pollAPI == null) {
			pollAPI = new PollAPI();
		}
		return pollAPI;
	}

	private PollAPI() {
	}

	/** The PolledData of that key (name TAB agent TAB oid), or null when there is none. */
	public PolledData getPolledData(String pdKey) throws SQLException {
		if (pdKey == null) {
			return null;
		}
		String[] parts = pdKey.split("\t", 3);
		if (parts.length != 3) {
			return null;
		}
		Vector<PolledData> found = select("NAME = ? AND AGENT = ? AND OID = ?", Arrays.asList((Object[]) parts));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The PolledData is not locked by this stand-in, so checking out is reading it. */
	public PolledData checkOutIfAvailable(String pdKey) throws SQLException {
		return getPolledData(pdKey);
	}

	/** Plain no-op: this stand-in keeps no check-out locks. */
	public void unlock(PolledData pd) {
	}

	/** The PolledData whose bean properties (parentObj, protocol, agent, ...) equal all the given values. */
	public Vector getObjects(String className, Properties match) throws SQLException {
		if (!"PolledData".equals(className)) {
			return new Vector();
		}
		StringBuilder where = new StringBuilder("1=1");
		List<Object> params = new ArrayList<>();
		if (match != null) {
			for (String property : match.stringPropertyNames()) {
				String column = column(property);
				if (column == null) {
					return new Vector();	// no PolledData has that property
				}
				where.append(" AND ").append(column).append(" = ?");
				params.add(match.getProperty(property));
			}
		}
		return select(where.toString(), params);
	}

	/** Inserts the PolledData (the ID is generated and set on it). */
	public void addPoll(PolledData pd) throws SQLException {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String field : PolledData.FIELDS) {
			columns.append(column(field)).append(", ");
			marks.append("?, ");
		}
		String sql = "INSERT INTO PolledData (" + columns + "LASTTIMEVALUE) VALUES (" + marks + "?)";
		try (PreparedStatement statement = ConnectionPool.getInstance().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			int index = setFields(statement, pd);
			statement.setLong(index, pd.getLastTimeValue());
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				if (keys.next()) {
					pd.setId(keys.getLong(1));
				}
			}
		}
	}

	/** Writes the configuration of the PolledData back to its row (by ID, else by key). The flag asks the host poller to
	 * reschedule the poll; no poller runs here, so it has no job. */
	public void modifyPoll(PolledData pd, boolean flag) throws SQLException {
		StringBuilder sets = new StringBuilder();
		for (String field : PolledData.FIELDS) {
			sets.append(sets.length() == 0 ? "" : ", ").append(column(field)).append(" = ?");
		}
		String where = (pd.getId() != null) ? "ID = ?" : "NAME = ? AND AGENT = ? AND OID = ?";
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("UPDATE PolledData SET " + sets + " WHERE " + where)) {
			int index = setFields(statement, pd);
			if (pd.getId() != null) {
				statement.setLong(index, pd.getId());
			} else {
				statement.setString(index++, pd.getName());
				statement.setString(index++, pd.getAgent());
				statement.setString(index, pd.getOid());
			}
			statement.executeUpdate();
		}
	}

	private static String column(String property) {
		for (String field : PolledData.FIELDS) {
			if (field.equalsIgnoreCase(property)) {
				return field.toUpperCase();
			}
		}
		return "id".equalsIgnoreCase(property) ? "ID" : null;
	}

	/** Sets every configuration column from parameter 1 on; returns the next parameter index. */
	private static int setFields(PreparedStatement statement, PolledData pd) throws SQLException {
		Properties props = pd.getProperties();
		int index = 1;
		for (String field : PolledData.FIELDS) {
			statement.setString(index++, props.getProperty(field));
		}
		return index;
	}

	private static Vector<PolledData> select(String where, List<Object> params) throws SQLException {
		Vector<PolledData> result = new Vector<>();
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT * FROM PolledData WHERE " + where + " ORDER BY ID")) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					PolledData pd = Boolean.parseBoolean(rs.getString("ISMULTIPLEPOLLEDDATA")) ? new MultiplePolledData() : new PolledData();
					Properties props = new Properties();
					for (String field : PolledData.FIELDS) {
						String value = rs.getString(column(field));
						if (value != null) {
							props.setProperty(field, value);
						}
					}
					pd.setProperties(props);
					pd.setId(rs.getLong("ID"));
					pd.setLastTimeValue(rs.getLong("LASTTIMEVALUE"));
					result.add(pd);
				}
			}
		}
		return result;
	}
}
