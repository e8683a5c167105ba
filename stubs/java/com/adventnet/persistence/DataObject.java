/* Stand-in for the host persistence framework's data object: rows of several tables held in memory, filtered by
 * criteria, related through the joins of the query that loaded them or the foreign keys of the database. Deleting a
 * row deletes the rows that reference it. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private final List<Join> joins = new ArrayList<Join>();

	DataObject(List joins) {
		this.joins.addAll(joins);
	}

	private List<Row> rows(String tableName) {
		return tables.computeIfAbsent(tableName.toUpperCase(), name -> new ArrayList<Row>());
	}

	public synchronized void addRow(Row row) {
		rows(row.getTableName()).add(row);
	}

	public synchronized void deleteRow(Row row) {
		for (Row existing : new ArrayList<Row>(rows(row.getTableName()))) {
			if (existing == row || DataAccess.sameRow(existing, row)) {
				remove(existing);
			}
		}
	}

	public synchronized void deleteRows(String tableName, Criteria criteria) {
		for (Row row : matching(tableName, criteria)) {
			remove(row);
		}
	}

	private void remove(Row row) {
		rows(row.getTableName()).remove(row);
		for (String[] reference : DataAccess.getReferencingColumns(row.getTableName())) {
			for (Row child : new ArrayList<Row>(rows(reference[0]))) {
				if (Criteria.same(child.get(reference[1]), row.get(reference[2]))) {
					remove(child);
				}
			}
		}
	}

	private List<Row> matching(String tableName, Criteria criteria) {
		List<Row> matched = new ArrayList<Row>();
		for (Row row : rows(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				matched.add(row);
			}
		}
		return matched;
	}

	public synchronized Iterator getRows(String tableName) {
		return new ArrayList<Row>(rows(tableName)).iterator();
	}

	public synchronized Iterator getRows(String tableName, Criteria criteria) {
		return matching(tableName, criteria).iterator();
	}

	public synchronized Row getRow(String tableName) {
		List<Row> list = rows(tableName);
		return list.isEmpty() ? null : list.get(0);
	}

	// The row of the table that is the condition row itself (same table) or related to it
	public synchronized Row getRow(String tableName, Row condition) {
		List<String[]> pairs = relation(condition.getTableName(), tableName);
		for (Row row : rows(tableName)) {
			if (pairs == null ? DataAccess.sameRow(row, condition) : related(condition, row, pairs)) {
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName, Row condition) {
		return getRow(tableName, condition);
	}

	public synchronized Object getValue(String tableName, String columnName, Criteria criteria) {
		List<Row> matched = matching(tableName, criteria);
		return matched.isEmpty() ? null : matched.get(0).get(columnName);
	}

	public synchronized Object getFirstValue(String tableName, String columnName) {
		Row row = getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public synchronized Iterator get(String tableName, String columnName) {
		List<Object> values = new ArrayList<Object>();
		for (Row row : rows(tableName)) {
			values.add(row.get(columnName));
		}
		return values.iterator();
	}

	public synchronized boolean isEmpty() {
		for (List<Row> list : tables.values()) {
			if (!list.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	synchronized List<Row> getAllRows() {
		List<Row> all = new ArrayList<Row>();
		for (List<Row> list : tables.values()) {
			all.addAll(list);
		}
		return all;
	}

	// Column pairs {condition column, row column} relating two different tables, null for the same table
	private List<String[]> relation(String conditionTable, String tableName) {
		if (conditionTable.equalsIgnoreCase(tableName)) {
			return null;
		}
		List<String[]> pairs = new ArrayList<String[]>();
		for (Join join : joins) {
			for (int i = 0; i < join.getBaseTableColumns().length; i++) {
				if (join.getBaseTable().equalsIgnoreCase(conditionTable) && join.getReferencedTable().equalsIgnoreCase(tableName)) {
					pairs.add(new String[] { join.getBaseTableColumns()[i], join.getReferencedTableColumns()[i] });
				} else if (join.getBaseTable().equalsIgnoreCase(tableName) && join.getReferencedTable().equalsIgnoreCase(conditionTable)) {
					pairs.add(new String[] { join.getReferencedTableColumns()[i], join.getBaseTableColumns()[i] });
				}
			}
		}
		for (String[] reference : DataAccess.getReferencingColumns(conditionTable)) {
			if (reference[0].equalsIgnoreCase(tableName)) {
				pairs.add(new String[] { reference[2], reference[1] });
			}
		}
		for (String[] reference : DataAccess.getReferencingColumns(tableName)) {
			if (reference[0].equalsIgnoreCase(conditionTable)) {
				pairs.add(new String[] { reference[1], reference[2] });
			}
		}
		return pairs;
	}

	private static boolean related(Row condition, Row row, List<String[]> pairs) {
		for (String[] pair : pairs) {
			if (condition.get(pair[0]) == null || !Criteria.same(condition.get(pair[0]), row.get(pair[1]))) {
				return false;
			}
		}
		return !pairs.isEmpty();
	}

	public synchronized String toString() {
		return "DataObject" + tables;
	}
}
