/* Stand-in for the host's PolledData: one row of the host table PolledData (a monitor polled for a device), as a bean.
 * Its configuration is kept as bean properties (name, agent, oid, parentObj, ...; each stored in the column of the same
 * name upper-cased) so that PollAPI can load and save it and match it by property name. */
package com.adventnet.nms.poll;

import java.util.Properties;

public class PolledData {

	/** Bean property names of the configuration; the PolledData column of each is its upper-cased name. */
	static final String[] FIELDS = {"name", "agent", "oid", "parentObj", "policyName", "protocol", "period", "active", "threshold", "saveAbsolutes", "numericType", "isMultiplePolledData", "dnsName", "community", "snmpVersion", "userName", "contextName", "port", "snmpTimeout", "snmpRetries", "reportingServer", "ownerName"};

	/** Real-time listener of the poll: no real-time polls exist here, so always null. */
	public Object rt_listener = null;

	private Long id = null;
	private long lastTimeValue = 0L;
	private final Properties props = new Properties();

	public PolledData() {
		// the column defaults of table PolledData
		props.setProperty("period", "300");
		props.setProperty("active", "true");
		props.setProperty("threshold", "false");
		props.setProperty("saveAbsolutes", "false");
		props.setProperty("numericType", "1");
		props.setProperty("isMultiplePolledData", "false");
		props.setProperty("port", "161");
		props.setProperty("snmpTimeout", "5");
		props.setProperty("snmpRetries", "1");
	}

	public String getKey() {
		return getName() + "\t" + getAgent() + "\t" + getOid();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/** Time (millis) of the last stored collection of this poll. */
	public long getLastTimeValue() {
		return lastTimeValue;
	}

	void setLastTimeValue(long lastTimeValue) {
		this.lastTimeValue = lastTimeValue;
	}

	public Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(props);
		if (id != null) {
			copy.setProperty("id", id.toString());
		}
		return copy;
	}

	public void setProperties(Properties properties) {
		if (properties == null) {
			return;
		}
		for (String field : FIELDS) {
			String value = properties.getProperty(field);
			if (value != null) {
				props.setProperty(field, value);
			}
		}
		String idValue = properties.getProperty("id");
		if (idValue != null) {
			id = Long.valueOf(idValue);
		}
	}

	public String getName() {
		return props.getProperty("name");
	}

	public String getAgent() {
		return props.getProperty("agent");
	}

	public String getOid() {
		return props.getProperty("oid");
	}

	public String getParentObj() {
		return props.getProperty("parentObj");
	}

	public String getPolicyName() {
		return props.getProperty("policyName");
	}

	public String getProtocol() {
		return props.getProperty("protocol");
	}

	/** Poll interval in seconds. */
	public int getPeriod() {
		return Integer.parseInt(props.getProperty("period"));
	}

	/** 3 = floating point values. */
	public int getNumericType() {
		return Integer.parseInt(props.getProperty("numericType"));
	}

	public boolean getThreshold() {
		return Boolean.parseBoolean(props.getProperty("threshold"));
	}

	public boolean getSaveAbsolutes() {
		return Boolean.parseBoolean(props.getProperty("saveAbsolutes"));
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setAgent(String agent) {
		set("agent", agent);
	}

	public void setOid(String oid) {
		set("oid", oid);
	}

	public void setParentObj(String parentObj) {
		set("parentObj", parentObj);
	}

	public void setPolicyName(String policyName) {
		set("policyName", policyName);
	}

	public void setProtocol(String protocol) {
		set("protocol", protocol);
	}

	public void setPeriod(int period) {
		set("period", String.valueOf(period));
	}

	public void setActive(boolean active) {
		set("active", String.valueOf(active));
	}

	public void setIsMultiplePolledData(boolean isMultiple) {
		set("isMultiplePolledData", String.valueOf(isMultiple));
	}

	public void setDnsName(String dnsName) {
		set("dnsName", dnsName);
	}

	public void setCommunity(String community) {
		set("community", community);
	}

	public void setSnmpVersion(String version) {
		set("snmpVersion", version);
	}

	public void setUserName(String userName) {
		set("userName", userName);
	}

	public void setContextName(String contextName) {
		set("contextName", contextName);
	}

	public void setPort(int port) {
		set("port", String.valueOf(port));
	}

	public void setSnmpTimeout(int timeout) {
		set("snmpTimeout", String.valueOf(timeout));
	}

	public void setSnmpRetries(int retries) {
		set("snmpRetries", String.valueOf(retries));
	}

	public void setReportingServer(String reportingServer) {
		set("reportingServer", reportingServer);
	}

	public void setOwnerName(String ownerName) {
		set("ownerName", ownerName);
	}

	private void set(String field, String value) {
		if (value == null) {
			props.remove(field);
		} else {
			props.setProperty(field, value);
		}
	}

	public String toString() {
		return "PolledData[" + id + ", " + getKey().replace('\t', '|') + "]";
	}
}
