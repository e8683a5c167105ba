/* Stand-in for the host's relational API (also the type of NmsUtil.relapi): raw SQL and prepared statements on the host database. */
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.persistence.DataAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

	private static RelationalAPI relationalAPI = null;
	private final List<String> preparedSQLs = new ArrayList<String>();

	public static synchronized RelationalAPI getInstance() {
		if (relationalAPI == null) {
			relationalAPI = new RelationalAPI();
		}
		return relationalAPI;
	}

	public ResultSet query(String sql) throws SQLException {
		Statement statement = ConnectionPool.getInstance().getConnection().createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(sql);
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(sql);
		statement.closeOnCompletion();
		return statement;
	}

	public synchronized int getPreparedStatementID(String sql) {
		if (!preparedSQLs.contains(sql)) {
			preparedSQLs.add(sql);
		}
		return preparedSQLs.indexOf(sql);
	}

	public PreparedStatementWrapper fetchPreparedStatement(int preparedStatementId) {
		try {
			return new PreparedStatementWrapper(ConnectionPool.getInstance().getPreparedStatement(preparedSQLs.get(preparedStatementId)));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
		return statement.executeQuery();
	}

	public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
		try {
			if (wrapper != null) {
				wrapper.getPreparedStatement().close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// SQL text of a query, with its values written in, for logging
	public String getSelectSQL(SelectQuery query) throws Exception {
		List<Object> params = new ArrayList<Object>();
		String sql = DataAccess.getSelectSQL(query, params, new ArrayList<String[]>());
		for (Object param : params) {
			sql = sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(param instanceof String ? "'" + param + "'" : String.valueOf(param)));
		}
		return sql;
	}
}
