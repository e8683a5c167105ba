/* Stand-in for the host's WMI data fetcher interface: the host WMI poller hands an implementation to WMIDataHandler;
 * nothing here implements it. */
package com.adventnet.me.opmanager.wmi;

import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public interface WMIDataFetcherInterface {

	/** Runs the WMI query the properties describe (see WMIDataFetcherUtil) and returns its rows. */
	DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps);
}
