/* Stand-in for the host's JDBC connection pool: one shared connection to the host database (H2, PostgreSQL mode) under the server home. */
package com.adventnet.management.transaction;

import com.adventnet.nms.util.PureUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConnectionPool {

	private static ConnectionPool pool = null;
	private Connection connection = null;

	public static synchronized ConnectionPool getInstance() {
		if (pool == null) {
			pool = new ConnectionPool();
		}
		return pool;
	}

	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection("jdbc:h2:" + PureUtils.rootDir + "db/opmanager;MODE=PostgreSQL;NON_KEYWORDS=VALUE;DB_CLOSE_ON_EXIT=FALSE", "sa", "");
		}
		return connection;
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public synchronized void close() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
