/* Stand-in for the host persistence framework's table of a query. */
package com.adventnet.ds.query;

public class Table {

	private final String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableName;
	}
}
