/* Stand-in for the host's device object: a ManagedObject with the OpManagerObject, TopoObject and Node columns
   of the topology tables, plus the user properties it carries in memory (set by discovery). */
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class OpManagerObject extends ManagedObject {

	private Long moId;
	private String type;
	private String category;
	private String agentType;
	private String virtualType;
	private String dnsName;
	private String ipAddress;
	private int state = 1;
	private final Properties userProperties = new Properties();

	public Long getMoID() {
		return moId;
	}

	public void setMoID(Long moId) {
		this.moId = moId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public String getVirtualType() {
		return virtualType;
	}

	public void setVirtualType(String virtualType) {
		this.virtualType = virtualType;
	}

	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/* The host keeps SNMP credentials per device; the topology tables here hold none, so the SNMP defaults
	   (the PolledData column defaults: 5 seconds timeout, 1 retry) are answered. */
	public int getSnmpTimeout() {
		return 5;
	}

	public int getSnmpRetries() {
		return 1;
	}

	/* The device's properties as callers read them: category, type, dnsName. community, version, userName and
	   contextName are SNMP credential values the topology tables do not hold, so they are absent. */
	public Properties getProperties() {
		Properties props = new Properties();
		if (category != null) {
			props.setProperty("category", category);
		}
		if (type != null) {
			props.setProperty("type", type);
		}
		if (dnsName != null) {
			props.setProperty("dnsName", dnsName);
		}
		return props;
	}

	public String getUserProperty(String key) {
		return key == null ? null : userProperties.getProperty(key);
	}

	public void setUserProperty(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			userProperties.remove(key);
		} else {
			userProperties.setProperty(key, value);
		}
	}
}
