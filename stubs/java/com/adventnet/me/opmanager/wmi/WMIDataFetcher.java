/* Stand-in for the host's WMI data fetcher: only its helper that lists the queried columns for a WQL SELECT. */
package com.adventnet.me.opmanager.wmi;

import java.util.List;
import java.util.StringJoiner;

public class WMIDataFetcher {

	public WMIDataFetcher() {
	}

	/** "a,b,c" of the columns, in their order. */
	public String getColumnsAsCommaSeparated(List columns) {
		StringJoiner joiner = new StringJoiner(",");
		if (columns != null) {
			for (Object column : columns) {
				joiner.add(String.valueOf(column));
			}
		}
		return joiner.toString();
	}
}
