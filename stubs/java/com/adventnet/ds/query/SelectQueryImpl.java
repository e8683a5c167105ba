/* Stand-in for the host persistence framework's select query: a base table, its joins, columns and criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final List<Table> tables = new ArrayList<Table>();
	private final List<Column> columns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria = null;

	public SelectQueryImpl(Table table) {
		tables.add(table);
	}

	public void addJoin(Join join) {
		joins.add(join);
		tables.add(new Table(join.getReferencedTable()));
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public List getSelectColumns() {
		return columns;
	}

	public List getTableList() {
		return tables;
	}

	public List getJoins() {
		return joins;
	}
}
