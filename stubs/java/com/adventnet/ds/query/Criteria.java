/* Stand-in for the host persistence framework's criteria: terms joined with AND; comparator 0 equal (null: is null), 1 not equal, 8 in. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Criteria {

	private final List<Object[]> terms = new ArrayList<Object[]>();

	public Criteria(Column column, Object value, int comparator) {
		if (comparator != 0 && comparator != 1 && comparator != 8) {
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
		terms.add(new Object[] { column, value, comparator });
	}

	private Criteria() {
	}

	public Criteria and(Criteria criteria) {
		Criteria combined = new Criteria();
		combined.terms.addAll(terms);
		combined.terms.addAll(criteria.terms);
		return combined;
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public String getTableName() {
		return ((Column) terms.get(0)[0]).getTableAlias();
	}

	public String toSQL(List<Object> params) {
		StringBuilder sql = new StringBuilder();
		for (Object[] term : terms) {
			sql.append(sql.length() > 0 ? " AND " : "").append(term[0]);
			int comparator = (Integer) term[2];
			if (comparator == 8) {
				Object[] values = (Object[]) term[1];
				if (values.length == 0) {
					sql.append(" IN (NULL) AND 1=0");
					continue;
				}
				sql.append(" IN (");
				for (int i = 0; i < values.length; i++) {
					sql.append(i > 0 ? ",?" : "?");
					params.add(values[i]);
				}
				sql.append(')');
			} else if (term[1] == null) {
				sql.append(comparator == 0 ? " IS NULL" : " IS NOT NULL");
			} else {
				sql.append(comparator == 0 ? " = ?" : " <> ?");
				params.add(term[1]);
			}
		}
		return sql.toString();
	}

	public boolean matches(Row row) {
		for (Object[] term : terms) {
			Object value = row.get(((Column) term[0]).getColumnName());
			int comparator = (Integer) term[2];
			boolean matched;
			if (comparator == 8) {
				matched = false;
				for (Object candidate : (Object[]) term[1]) {
					matched = matched || same(value, candidate);
				}
			} else {
				matched = same(value, term[1]) == (comparator == 0);
			}
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	public static boolean same(Object first, Object second) {
		if (first == null || second == null) {
			return first == second;
		}
		return String.valueOf(first).equals(String.valueOf(second));
	}

	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Object[] term : terms) {
			Object value = term[1] instanceof Object[] ? Arrays.toString((Object[]) term[1]) : term[1];
			int comparator = (Integer) term[2];
			text.append(text.length() > 0 ? " AND " : "").append(term[0]).append(comparator == 8 ? " IN " : comparator == 1 ? " <> " : " = ").append(value);
		}
		return text.toString();
	}
}
