/* Stand-in for the host persistence framework's facade: query objects become SQL run on the host database, results
 * come back as data objects, and data objects are written back. Table metadata (columns, defaults, keys) is read from
 * the database. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataAccess {

	private static final Map<String, Map<String, Object>> columnDefaults = new ConcurrentHashMap<String, Map<String, Object>>();
	private static final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, List<String[]>> referencingColumns = new ConcurrentHashMap<String, List<String[]>>();

	public static DataObject constructDataObject() {
		return new DataObject(new ArrayList());
	}

	public static DataObject get(String tableName, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(SelectQuery query) throws Exception {
		List<Object> params = new ArrayList<Object>();
		List<String[]> selected = new ArrayList<String[]>();
		String sql = getSelectSQL(query, params, selected);
		DataObject dataObject = new DataObject(query.getJoins());
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				for (Object table : query.getTableList()) {
					String tableName = ((Table) table).getTableName();
					Map<String, Object> values = new LinkedHashMap<String, Object>();
					boolean found = false;
					for (int i = 0; i < selected.size(); i++) {
						if (selected.get(i)[0].equalsIgnoreCase(tableName)) {
							values.put(selected.get(i)[1], rs.getObject(i + 1));
							found = found || rs.getObject(i + 1) != null;
						}
					}
					Row row = new Row(tableName, values);
					if (found && dataObject.getRow(tableName, row) == null) {
						dataObject.addRow(row);
					}
				}
			}
		}
		return dataObject;
	}

	public static String getSelectSQL(SelectQuery query, List<Object> params, List<String[]> selected) {
		StringBuilder columns = new StringBuilder();
		for (Object selectColumn : query.getSelectColumns()) {
			Column column = (Column) selectColumn;
			List<String> names = new ArrayList<String>();
			if (column.getColumnName().equals("*")) {
				names.addAll(getColumnDefaults(column.getTableAlias()).keySet());
			} else {
				names.add(column.getColumnName().toUpperCase());
			}
			for (String name : names) {
				columns.append(columns.length() > 0 ? ", " : "").append(column.getTableAlias()).append('.').append(name);
				selected.add(new String[] { column.getTableAlias(), name });
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(((Table) query.getTableList().get(0)).getTableName());
		for (Object join : query.getJoins()) {
			sql.append(((Join) join).toSQL());
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
		}
		return sql.toString();
	}

	public static void update(UpdateQuery query) throws Exception {
		List<Object> params = new ArrayList<Object>(query.getUpdateColumns().values());
		StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
		for (String column : query.getUpdateColumns().keySet()) {
			sql.append(sql.charAt(sql.length() - 1) == ' ' ? "" : ", ").append(column).append(" = ?");
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
		}
		execute(sql.toString(), params);
	}

	public static void delete(Criteria criteria) throws Exception {
		delete(criteria.getTableName(), criteria);
	}

	public static void delete(String tableName, Criteria criteria) throws Exception {
		List<Object> params = new ArrayList<Object>();
		execute("DELETE FROM " + tableName + " WHERE " + criteria.toSQL(params), params);
	}

	// Inserts every row of the data object, table by table in the order the tables came in
	public static void add(DataObject dataObject) throws Exception {
		for (Row row : dataObject.getAllRows()) {
			List<Object> params = new ArrayList<Object>();
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
				if (value.getValue() != null) {
					columns.append(columns.length() > 0 ? ", " : "").append(value.getKey());
					marks.append(marks.length() > 0 ? ", ?" : "?");
					params.add(value.getValue());
				}
			}
			execute("INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", params);
		}
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}

	private static void execute(String sql, List<Object> params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.executeUpdate();
		}
	}

	// Two rows of a table are the same when their primary keys are equal, else when every value set in the second is equal in the first
	static boolean sameRow(Row row, Row condition) {
		if (!row.getTableName().equalsIgnoreCase(condition.getTableName())) {
			return false;
		}
		List<String> keys = getPrimaryKey(row.getTableName());
		boolean keyed = !keys.isEmpty();
		for (String key : keys) {
			keyed = keyed && condition.get(key) != null;
		}
		for (String column : keyed ? keys : (List<String>) condition.getColumns()) {
			if (condition.get(column) != null && !Criteria.same(row.get(column), condition.get(column))) {
				return false;
			}
		}
		return true;
	}

	// Every column of the table in table order, with its default value (null when it has none)
	static Map<String, Object> getColumnDefaults(String tableName) {
		return columnDefaults.computeIfAbsent(tableName.toUpperCase(), name -> {
			Map<String, Object> defaults = new LinkedHashMap<String, Object>();
			try (ResultSet rs = metaData().getColumns(null, null, name, null)) {
				while (rs.next()) {
					defaults.put(rs.getString("COLUMN_NAME"), parseDefault(rs.getString("COLUMN_DEF"), rs.getInt("DATA_TYPE")));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			if (defaults.isEmpty()) {
				throw new IllegalArgumentException("No such table: " + tableName);
			}
			return defaults;
		});
	}

	private static Object parseDefault(String definition, int type) {
		if (definition == null) {
			return null;
		}
		if (definition.startsWith("'")) {
			return definition.substring(1, definition.length() - 1).replace("''", "'");
		}
		if (type == Types.BOOLEAN) {
			return Boolean.valueOf(definition);
		}
		try {
			return type == Types.BIGINT ? (Object) Long.valueOf(definition) : (Object) Integer.valueOf(definition);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static List<String> getPrimaryKey(String tableName) {
		return primaryKeys.computeIfAbsent(tableName.toUpperCase(), name -> {
			List<String> keys = new ArrayList<String>();
			try (ResultSet rs = metaData().getPrimaryKeys(null, null, name)) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return keys;
		});
	}

	// Foreign keys that point at the table: {referencing table, referencing column, referenced column}
	static List<String[]> getReferencingColumns(String tableName) {
		return referencingColumns.computeIfAbsent(tableName.toUpperCase(), name -> {
			List<String[]> references = new ArrayList<String[]>();
			try (ResultSet rs = metaData().getExportedKeys(null, null, name)) {
				while (rs.next()) {
					references.add(new String[] { rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME") });
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return references;
		});
	}

	private static DatabaseMetaData metaData() throws SQLException {
		Connection connection = ConnectionPool.getInstance().getConnection();
		return connection.getMetaData();
	}
}
