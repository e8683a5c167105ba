/* Stand-in for the host persistence framework's join: type 1 is a left join, 2 an inner join. */
package com.adventnet.ds.query;

public class Join {

	private final String baseTable;
	private final String referencedTable;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.joinType = joinType;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public String getReferencedTable() {
		return referencedTable;
	}

	public String[] getBaseTableColumns() {
		return baseTableColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedTableColumns;
	}

	public String toSQL() {
		StringBuilder sql = new StringBuilder(joinType == 2 ? " INNER JOIN " : " LEFT JOIN ").append(referencedTable).append(" ON ");
		for (int i = 0; i < baseTableColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseTableColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedTableColumns[i]);
		}
		return sql.toString();
	}
}
