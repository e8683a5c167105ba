/* Stand-in for the host's API helper: input checks, device lookups in the topology tables, and device actions
   (recorded in HostActivity). */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.start.opm.HostStartup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Pattern;

public class APIUtil {

	private static APIUtil apiUtil = null;

	private static final Pattern NUMBER = Pattern.compile("-?\\d+");
	private static final Pattern HTML_TAG = Pattern.compile("<[A-Za-z/!]");
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern DOTTED_NUMBERS = Pattern.compile("[\\d.]+");
	private static final Pattern HOSTNAME = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");

	public static synchronized APIUtil getInstance() {
		if (apiUtil == null) {
			apiUtil = new APIUtil();
		}
		return apiUtil;
	}

	public boolean isNumber(String value) {
		return value != null && NUMBER.matcher(value.trim()).matches();
	}

	/* True when the value holds markup: '<' followed by a letter, '/' or '!' (e.g. <script>, <img ...>, </b>). */
	public boolean isHTMLContentPresent(String value) {
		return value != null && HTML_TAG.matcher(value).find();
	}

	/* An IPv4 address, or a host name of letters, digits, hyphens and dots. */
	public boolean isValidDnsNameOrIp(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		if (v.isEmpty() || v.length() > 253) {
			return false;
		}
		if (DOTTED_NUMBERS.matcher(v).matches()) {
			return IPV4.matcher(v).matches();
		}
		return HOSTNAME.matcher(v).matches();
	}

	public boolean checkParameter(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public OpManagerObject getMO(String deviceName) {
		if (deviceName == null) {
			return null;
		}
		return (OpManagerObject) TopoAPI.getInstance().getByName(deviceName);
	}

	/* OpManagerObject.AGENTTYPE of the device, or null when there is no such device. */
	public String getDeviceAgentType(String deviceName) {
		if (deviceName == null) {
			return null;
		}
		try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT AGENTTYPE FROM OpManagerObject WHERE NAME = ?")) {
			ps.setString(1, deviceName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[APIUtil] Unable to get the agent type of device " + deviceName, e);
			return null;
		}
	}

	public boolean isAgentMonitoredDevice(String deviceName) {
		return "MON-AGENT".equalsIgnoreCase(getDeviceAgentType(deviceName));
	}

	/* The host answers the machine that collects for this agent (a probe or this server); here it is the agent itself. */
	public String getPollUsing(String agent, boolean flag) {
		return agent;
	}

	/* The host answers the user of the current request; the stand-in has one user, the administrator. */
	public String getUserName() {
		return "admin";
	}

	/* The host drops its per-user device caches after an agent discovery; the stand-in keeps none, so it is only recorded. */
	public void clearUserCacheForAgentDiscovery(String deviceName) {
		HostStartup.recordActivity("APIUtil", "clearUserCacheForAgentDiscovery", deviceName, "");
	}

	/* URL monitors are not part of the stand-in host; the request is recorded. */
	public void unManageURLsforDevice(String deviceName) {
		HostStartup.recordActivity("APIUtil", "unManageURLsforDevice", deviceName, "");
	}

	/* Interfaces are not part of the stand-in host; the request is recorded. */
	public void unManageInterfacesForDevices(String deviceName) {
		HostStartup.recordActivity("APIUtil", "unManageInterfacesForDevices", deviceName, "");
	}

	/* Records the inventory update and, when an IpAddress is given, writes it to TopoObject.IPADDRESS. */
	public void UpdateDevInventProps(String deviceName, Properties inventoryProps) {
		HostStartup.recordActivity("APIUtil", "UpdateDevInventProps", deviceName, String.valueOf(inventoryProps));
		if (deviceName == null || inventoryProps == null) {
			return;
		}
		String ipAddress = inventoryProps.getProperty("IpAddress");
		if (ipAddress == null || ipAddress.trim().isEmpty()) {
			return;
		}
		try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE TopoObject SET IPADDRESS = ? WHERE NAME = ?")) {
			ps.setString(1, ipAddress.trim());
			ps.setString(2, deviceName);
			int count = ps.executeUpdate();
			OpManagerLogger.printLog(3, "[APIUtil] IP address of device " + deviceName + " set to " + ipAddress.trim() + " (" + count + " row)");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[APIUtil] Unable to update the IP address of device " + deviceName, e);
		}
	}
}
