/* Stand-in for the host's application service poller (MSSQL, Active Directory, Exchange services): reads a device's
 * application services from the host tables Services and ServicesDefinition, and records the service data an agent
 * collected in the host activity table. */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.start.opm.HostStartup;

import java.util.Map;

public class WMIServicesPoller {

	public WMIServicesPoller() {
	}

	/** Services rows of the device and application, with their ServicesDefinition rows; null when they cannot be read. */
	public DataObject getApplicationServicesForDevice(String deviceName, String applicationName) {
		try {
			SelectQueryImpl query = new SelectQueryImpl(new Table("Services"));
			query.addSelectColumn(new Column("Services", "*"));
			query.addSelectColumn(new Column("ServicesDefinition", "*"));
			query.addJoin(new Join("Services", "ServicesDefinition", new String[] {"SERVICEDEFID"}, new String[] {"SERVICEDEFID"}, 2));
			Criteria criteria = new Criteria(new Column("Services", "DEVICENAME"), deviceName, 0);
			query.setCriteria(criteria.and(new Criteria(new Column("Services", "APPLICATIONNAME"), applicationName, 0)));
			return DataAccess.get(query);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[WMIServicesPoller] Unable to read the " + applicationName + " services of " + deviceName, e);
			return null;
		}
	}

	public void saveServicesPollsUsingAgent(Map servicesData) {
		HostStartup.recordActivity("WMIServicesPoller", "saveServicesPollsUsingAgent", String.valueOf(servicesData.get("deviceName")), servicesData.toString());
	}
}
