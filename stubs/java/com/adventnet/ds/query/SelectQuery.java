/* Stand-in for the host persistence framework's select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	Criteria getCriteria();

	List getSelectColumns();

	List getTableList();

	List getJoins();

	void setCriteria(Criteria criteria);
}
