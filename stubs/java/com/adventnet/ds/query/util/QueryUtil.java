/* Stand-in for the host persistence framework's stored-query utility. Stored queries live in the framework's own
 * metadata, which this stand-in does not have: plain, there is no stored query to load. */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;

public class QueryUtil {

	// plain: no stored query metadata here, so no query is found
	public static SelectQuery getSelectQuery(Long queryId) {
		return null;
	}

	// plain: only reached with a stored query, which this stand-in never returns
	public static Criteria getTemplateReplacedCriteria(Criteria criteria, HashMap replaceProps) {
		return criteria;
	}
}
