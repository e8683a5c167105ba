/* Stand-in for the host's WMI data fetcher helper: the request properties of one WMI query. */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;

import java.util.ArrayList;
import java.util.Properties;

public class WMIDataFetcherUtil {

	/** Keys machineName, nameSpace, className, columns ("a,b,c"), criteria and hrDetails (the HRDetails object itself);
	 * null values are left out. */
	public static Properties getDataFetcherProps(String collectMachineName, HRDetails hrDetails, String nameSpace, String className, ArrayList variableColumns, String criteria) {
		Properties props = new Properties();
		put(props, "machineName", collectMachineName);
		put(props, "nameSpace", nameSpace);
		put(props, "className", className);
		if (variableColumns != null) {
			props.setProperty("columns", new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns));
		}
		put(props, "criteria", criteria);
		if (hrDetails != null) {
			props.put("hrDetails", hrDetails);
		}
		return props;
	}

	private static void put(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}
}
