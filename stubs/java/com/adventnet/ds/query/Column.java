/* Stand-in for the host persistence framework's column of a query; "*" names all columns of the table. */
package com.adventnet.ds.query;

public class Column {

	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableAlias() {
		return tableName;
	}

	public String toString() {
		return tableName + "." + columnName;
	}
}
