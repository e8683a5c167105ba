/* Stand-in for the host's network discovery of agent devices: adds one device per requested address to the
   topology tables (ManagedObject, TopoObject, OpManagerObject, Node), or reuses the device already there, and then,
   as the host's post-discovery listener does, hands each agent device to AgentUtil.postAgentDiscUpdater. */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.start.opm.HostStartup;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NetworkDiscovery {

	private static NetworkDiscovery networkDiscovery = null;

	private static final String EXIST_DEVICE = "DISCOVER_AgentExistDevice";

	public static synchronized NetworkDiscovery getInstance() {
		if (networkDiscovery == null) {
			networkDiscovery = new NetworkDiscovery();
		}
		return networkDiscovery;
	}

	/* discProp: "devicesList" (List of IP strings) and, per IP, a Properties (agentKey, OSTYPE, DisplayName, DnsName,
	   existDevName, serialNo, ...). Answers IP -> OpManagerObject for every device found or added. */
	public Map<String, OpManagerObject> invokeNetworkDiscovery(Properties discProp) {
		Map<String, OpManagerObject> discovered = new LinkedHashMap<String, OpManagerObject>();
		if (discProp == null || !(discProp.get("devicesList") instanceof List)) {
			OpManagerLogger.printLog(1, "[NetworkDiscovery] No devicesList given, nothing discovered");
			return discovered;
		}
		List<?> devicesList = (List<?>) discProp.get("devicesList");
		for (Object ipObj : devicesList) {
			if (ipObj == null || ipObj.toString().trim().isEmpty()) {
				continue;
			}
			String ipAddress = ipObj.toString().trim();
			Object detailsObj = discProp.get(ipObj);
			Properties details = (detailsObj instanceof Properties) ? (Properties) detailsObj : new Properties();
			try {
				OpManagerObject opmObj = discoverDevice(ipAddress, details);
				if (opmObj != null) {
					discovered.put(ipAddress, opmObj);
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "[NetworkDiscovery] Discovery of " + ipAddress + " failed", e);
			}
		}

		// the host's post-discovery listener: map each agent to its device, converting devices that were already there
		for (OpManagerObject opmObj : discovered.values()) {
			String agentKey = opmObj.getUserProperty("agentKey");
			if (agentKey == null || agentKey.isEmpty()) {
				continue;
			}
			boolean existed = Boolean.parseBoolean(opmObj.getUserProperty(EXIST_DEVICE));
			OpManagerLogger.printLog(3, "[NetworkDiscovery] Post-discovery: agent " + agentKey + " -> device " + opmObj.getName() + " (MOID " + opmObj.getMoID() + ", existing device: " + existed + ")");
			AgentUtil.postAgentDiscUpdater(agentKey, opmObj.getMoID(), existed);
		}
		return discovered;
	}

	private OpManagerObject discoverDevice(String ipAddress, Properties details) throws Exception {
		String dnsName = trimToNull(details.getProperty("DnsName"));
		String name = (dnsName != null) ? dnsName.toLowerCase() : ipAddress;
		String displayName = trimToNull(details.getProperty("DisplayName"));
		if (displayName == null) {
			displayName = name;
		}
		String type = trimToNull(details.getProperty("OSTYPE"));
		if (type == null) {
			type = "Windows";
		}
		String agentKey = trimToNull(details.getProperty("agentKey"));
		String existName;
		boolean existed;
		synchronized (NetworkDiscovery.class) {
			existName = findExistingDevice(trimToNull(details.getProperty("existDevName")), name, ipAddress);
			existed = existName != null;
			if (!existed) {
				addDevice(name, displayName, type, ipAddress, dnsName, trimToNull(details.getProperty("serialNo")));
			}
		}
		TopoAPI topo = TopoAPI.getInstance();
		OpManagerObject opmObj = (OpManagerObject) topo.getByName(existed ? existName : name);
		if (opmObj == null) {
			OpManagerLogger.printLog(1, "[NetworkDiscovery] Device for " + ipAddress + " could not be read back from the topology tables");
			return null;
		}
		if (existed) {
			// rediscovered through its agent: the device is monitored by the agent from now on
			if (!"MON-AGENT".equals(opmObj.getAgentType())) {
				opmObj.setAgentType("MON-AGENT");
				topo.updateObject(opmObj, true, false);
			}
			opmObj.setUserProperty(EXIST_DEVICE, "true");
			OpManagerLogger.printLog(3, "[NetworkDiscovery] " + ipAddress + " is the existing device " + existName + " (MOID " + opmObj.getMoID() + ")");
			HostStartup.recordActivity("NetworkDiscovery", "reuseDevice", existName, "ip=" + ipAddress + " agentKey=" + agentKey + " moid=" + opmObj.getMoID());
		} else {
			OpManagerLogger.printLog(3, "[NetworkDiscovery] Added device " + name + " (" + ipAddress + ", " + type + ", MOID " + opmObj.getMoID() + ")");
			HostStartup.recordActivity("NetworkDiscovery", "addDevice", name, "ip=" + ipAddress + " type=" + type + " displayName=" + displayName + " agentKey=" + agentKey + " moid=" + opmObj.getMoID());
		}
		if (agentKey != null) {
			opmObj.setUserProperty("agentKey", agentKey);
		}
		return opmObj;
	}

	/* NAME of the device already known by the given existing name, the new device's name, or the IP address; null if none. */
	private String findExistingDevice(String existDevName, String name, String ipAddress) throws Exception {
		Connection con = ConnectionPool.getInstance().getConnection();
		String[] names = existDevName != null ? new String[]{existDevName, name} : new String[]{name};
		for (String n : names) {
			try (PreparedStatement ps = con.prepareStatement("SELECT NAME FROM ManagedObject WHERE NAME = ?")) {
				ps.setString(1, n);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getString(1);
					}
				}
			}
		}
		try (PreparedStatement ps = con.prepareStatement("SELECT ManagedObject.NAME FROM TopoObject JOIN ManagedObject ON ManagedObject.NAME = TopoObject.NAME WHERE TopoObject.IPADDRESS = ? ORDER BY ManagedObject.MOID")) {
			ps.setString(1, ipAddress);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}
		return null;
	}

	/* One row in each topology table; MOID = max(MOID) + 1. */
	private void addDevice(String name, String displayName, String type, String ipAddress, String dnsName, String serialNo) throws Exception {
		Connection con = ConnectionPool.getInstance().getConnection();
		long moId;
		try (PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(MOID), 0) + 1 FROM ManagedObject");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			moId = rs.getLong(1);
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE, MANAGED) VALUES (?, ?, ?, ?, 'true')")) {
			ps.setLong(1, moId);
			ps.setString(2, name);
			ps.setString(3, displayName);
			ps.setString(4, type);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO TopoObject (NAME, IPADDRESS, ISNODE) VALUES (?, ?, 'true')")) {
			ps.setString(1, name);
			ps.setString(2, ipAddress);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO OpManagerObject (NAME, VENDORID, AGENTTYPE, CATEGORY) VALUES (?, 1, 'MON-AGENT', 'Server')")) {
			ps.setString(1, name);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO Node (NAME, DNSNAME, SERIALNO) VALUES (?, ?, ?)")) {
			ps.setString(1, name);
			ps.setString(2, dnsName);
			ps.setString(3, serialNo);
			ps.executeUpdate();
		}
	}

	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		return v.isEmpty() ? null : v;
	}
}
