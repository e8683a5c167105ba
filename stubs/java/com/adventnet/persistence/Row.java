/* Stand-in for the host persistence framework's row: column values of one table row, names case-insensitive. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	// A new row holds every column of the table, set to its default value
	public Row(String tableName) {
		this.tableName = tableName;
		values.putAll(DataAccess.getColumnDefaults(tableName));
	}

	Row(String tableName, Map<String, Object> values) {
		this.tableName = tableName;
		this.values.putAll(values);
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	// 1-based, in the order of getColumns()
	public Object get(int columnIndex) {
		return new ArrayList<Object>(values.values()).get(columnIndex - 1);
	}

	public List getColumns() {
		return new ArrayList<String>(values.keySet());
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	Map<String, Object> getValues() {
		return values;
	}

	public String toString() {
		return tableName + values;
	}
}
