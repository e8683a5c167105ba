/*
 * Handles agent registration and version check-ins. A first-time agent arrives with the key
 * OPMAGENT. doRegister resolves it to the row of the same host name, or to a new row if the
 * licence allows. It then writes a fresh session and a reused or new zip key to that row. Next it
 * fills the in-memory session, version and zip-key caches and the contact-time map, and decides
 * what happens to the agent's device. doRegister is synchronized, so two registrations here never
 * compute the same max+1 key. checkAgentUpgrade records a reported version and keeps
 * AgentUpgradeHandler.upgradeVec in step with whether that version matches the upgrade version.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Registers agents: finds or creates the agent, hands it a session and a zip key, fills the agent caches, keeps the
 * upgrade queue, and queues the agent's device for discovery or maps the device that already exists.
 */
public class RegisterAgentImpl {

	private static RegisterAgentImpl registerAgentImpl = null;

	public static synchronized RegisterAgentImpl getInstance() {
		if (registerAgentImpl == null) {
			registerAgentImpl = new RegisterAgentImpl();
		}
		return registerAgentImpl;
	}

	/**
	 * @return "failure" for an agent that is not registered or is uninstalled, else "success"
	 */
	public String checkAgentUpgrade(Properties agentProps) {
		// OPMAGENT, the key a not yet registered agent sends, always passes this check.
		String agentKey = agentProps.getProperty("monagentKey");
		if ("OPMAGENT".equals(agentKey)) {
			return "success";
		}
		// Only an all-digit key is looked up; a missing or non-numeric key leaves status null and
		// fails below.
		Object status = (agentKey != null && agentKey.matches("^[\\d]+$")) ? AgentUtil.getAgentProperty(agentKey, "STATUS") : null;
		if (status == null || ((Integer) status).intValue() == 1 || ((Integer) status).intValue() == 7) {
			AgentLogger.printLog(AgentLog.CRITICAL, "[RegisterAgentImpl] :: Agent " + agentKey + " is not registered or is uninstalled");
			return "failure";
		}
		String agentVersion = agentProps.getProperty("agentVersion", "");
		if (!agentVersion.equals("")) {
			// Dots are stripped for the cache, so 12.8.190 is cached as 128190, while the row
			// keeps the dotted form.
			AgentConstants.agentKeyVsVersion.put(agentKey, agentVersion.replace(".", ""));
			AgentUtil.getInstance().setAgentProperty(agentKey, "AGENT_VERSION", agentVersion);
			AgentUpgradeHandler upgradeHandler = AgentUpgradeHandler.getInstance();
			// An agent already on the upgrade version leaves both the persisted upgrade entry and
			// the queue; any other version is queued once, the contains check preventing
			// duplicates.
			if (agentVersion.equalsIgnoreCase(AgentDetailsUtil.getUpgradeVersion())) {
				upgradeHandler.removeUpgradeEntry(agentKey);
				AgentUpgradeHandler.upgradeVec.remove(agentKey);
			}
			else if (!AgentUpgradeHandler.upgradeVec.contains(agentKey)) {
				AgentUpgradeHandler.upgradeVec.add(agentKey);
			}
		}
		return "success";
	}

	/**
	 * @return agentKey (OPMAGENT or "" to retry), sessionID, zipPassword (double encrypted) and isVirtualHost
	 */
	public synchronized Properties doRegister(Properties agentProps) {
		Properties agentDetails = new Properties();
		// Set first, so an exception anywhere below leaves the key empty in the returned
		// properties.
		agentDetails.setProperty("agentKey", "");
		String agentKey = agentProps.getProperty("monagentKey", "");
		String hostName = agentProps.getProperty("monagentID", "");
		// The DNS name falls back to the host name when the agent sends none.
		String dnsName = agentProps.getProperty("monagentDNS", hostName);
		String agentVersion = agentProps.getProperty("agentVersion", "");
		try {
			if (agentKey.equals("OPMAGENT")) {
				agentKey = AgentDetailsUtil.getAgentKeyForHostName(hostName);
				// A host with no row, or whose row has status 1, must pass the licence check; a
				// known host with any other status skips it and keeps its key.
				if (agentKey == null || Integer.valueOf(1).equals(AgentUtil.getAgentProperty(agentKey, "STATUS"))) {
					AgentUtil.checkLicenseForAgents();
					// A licence count of -1 skips the comparison. Otherwise a count equal to the
					// limit already refuses: 5 agents against 5 returns OPMAGENT, so the agent
					// stays unregistered.
					if (AgentUtil.currentLicenseCount != -1 && Integer.parseInt(AgentUtil.getAgentsCount()) >= AgentUtil.currentLicenseCount) {
						AgentLogger.printLog(AgentLog.CRITICAL, "[RegisterAgentImpl] :: Agent licence limit " + AgentUtil.currentLicenseCount + " reached, hence the agent " + hostName + " is not registered");
						agentDetails.setProperty("agentKey", "OPMAGENT");
						return agentDetails;
					}
					// Only a host with no row gets a new one; a status-1 row is reused with its
					// key.
					agentKey = (agentKey == null) ? addAgent() : agentKey;
				}
				// Drops any contact time filed under the agent's unique ID, a key the availability
				// thread would skip as non-numeric.
				AgentAvailabilityHandler.agentVsTimeMap.remove(agentProps.getProperty("agentUniqueID", ""));
			}
			// A new session is issued on every registration, but an existing zip key is kept; only
			// an agent without one gets a new key.
			String sessionId = AgentUtil.generateAgentAuthkey();
			Object zipPassword = AgentUtil.getAgentProperty(agentKey, "AGENTPASSWORD");
			zipPassword = (zipPassword == null) ? AgentUtil.generateAgentAuthkey() : zipPassword;
			UpdateQuery updateQuery = new UpdateQueryImpl("AgentObject");
			updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), Long.valueOf(agentKey), 0));
			updateQuery.setUpdateColumn("HOSTNAME", hostName);
			updateQuery.setUpdateColumn("FULLNAME", dnsName);
			updateQuery.setUpdateColumn("AGENTUNIQUEID", agentProps.getProperty("agentUniqueID"));
			updateQuery.setUpdateColumn("AGENT_VERSION", agentVersion);
			updateQuery.setUpdateColumn("AGENTSESSIONID", sessionId);
			updateQuery.setUpdateColumn("AGENTPASSWORD", zipPassword);
			updateQuery.setUpdateColumn("STATUS", 5);
			updateQuery.setUpdateColumn("LASTUPDATEDTIME", System.currentTimeMillis());
			// timeDiff defaults to 0; a non-numeric value throws, and the catch returns an empty
			// key.
			updateQuery.setUpdateColumn("TIMEDIFF", Long.valueOf(agentProps.getProperty("timeDiff", "0")));
			DataAccess.update(updateQuery);

			// The caches are filled only after the database update succeeds, so a failed update
			// leaves them unchanged.
			AgentConstants.agentKeyVsSessionId.put(agentKey, sessionId);
			AgentConstants.agentKeyVsVersion.put(agentKey, agentVersion.replace(".", ""));
			ITOMCacheUtil.getInstance().putAll("AgentZipPassword", Collections.singletonMap(agentKey, zipPassword));
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			// The device step runs last; its result only sets isVirtualHost and does not undo the
			// registration.
			agentDetails.setProperty("isVirtualHost", String.valueOf(handleAgentDevice(agentKey, agentProps, hostName, dnsName)));
			agentDetails.setProperty("sessionID", sessionId);
			agentDetails.setProperty("zipPassword", AgentUtil.pocoDoubleEncryption(zipPassword.toString()));
			agentDetails.setProperty("agentKey", agentKey);
			AgentLogger.printLog(AgentLog.INFO, "[RegisterAgentImpl] :: Agent " + hostName + " registered with agentKey " + agentKey);
		}
		catch (Exception e) {
			AgentLogger.printErr(AgentLog.CRITICAL, "[RegisterAgentImpl] :: Error while registering the agent " + hostName, e);
		}
		return agentDetails;
	}

	private String addAgent() throws Exception {
		// The new key is one above the highest in AgentObject. max over an empty table is SQL
		// NULL, which getLong reads as 0, so the first agent gets 1.
		long agentKey = 1L;
		try (ResultSet rs = NmsUtil.relapi.query("select max(AGENTKEY) from AgentObject")) {
			if (rs.next()) {
				agentKey = rs.getLong(1) + 1;
			}
		}
		DataObject agentDO = DataAccess.constructDataObject();
		Row agentRow = new Row("AgentObject");
		agentRow.set("AGENTKEY", agentKey);
		agentDO.addRow(agentRow);
		// Every new agent gets a mapping row at once with MOID -1, which handleAgentDevice treats
		// as unmapped because only a positive MOID counts.
		Row mappingRow = new Row("AgentVsMOMappings");
		mappingRow.set("AGENTID", agentKey);
		mappingRow.set("MOID", -1L);
		agentDO.addRow(mappingRow);
		DataAccess.add(agentDO);
		return String.valueOf(agentKey);
	}

	/**
	 * Queues the device of an unmapped agent for discovery, or maps the device that already exists.
	 * @return true when the existing device is a virtual host, which agents do not monitor
	 */
	private boolean handleAgentDevice(String agentKey, Properties agentProps, String hostName, String dnsName) {
		// A positive mapped MOID means the device is already linked, so nothing is queued or
		// mapped.
		Long mappedMoid = AgentUtil.getMOIDForAgent(agentKey);
		if (mappedMoid != null && mappedMoid > 0) {
			return false;
		}
		// A null answer means neither discovery nor mapping.
		Map discoveryProps = AgentDetailsUtil.allowAgentDevDiscovery(dnsName, agentProps.getProperty("IpAddress"), hostName, agentProps.getProperty("ipAddressList"));
		if (discoveryProps == null) {
			return false;
		}
		if ("true".equals(discoveryProps.get("canProceedDiscover"))) {
			// A copy is queued, so the caller's properties stay unchanged; in the copy
			// agentUniqueID carries the agent key.
			Properties deviceProps = (Properties) agentProps.clone();
			deviceProps.setProperty("agentUniqueID", agentKey);
			if (discoveryProps.containsKey("reinstall")) {
				deviceProps.setProperty("existDevName", dnsName);
			}
			AgentDiscoveryHandler.collectedDevice.add(deviceProps);
			// The flag is set before the waiting discovery thread is woken through the same lock
			// it waits on.
			AgentDiscoveryHandler.deviceAvailableToDiscover = true;
			synchronized (AgentDiscoveryHandler.waitForDevices) {
				AgentDiscoveryHandler.waitForDevices.notifyAll();
			}
			return false;
		}
		// Looks for an existing device by its old DNS name, else by the lower-cased DNS name, then
		// by the IP address.
		String deviceName = discoveryProps.containsKey("oldDNSName") ? (String) discoveryProps.get("oldDNSName") : dnsName.toLowerCase();
		String moid = AgentDetailsUtil.getMOIDFromDeviceName(deviceName);
		moid = moid.equals("-1") ? AgentDetailsUtil.getMOIDFromDeviceName(agentProps.getProperty("IpAddress")) : moid;
		OpManagerObject device = moid.equals("-1") ? null : OpManagerDBUtil.getInstance().getOpmObj(Long.valueOf(moid));
		if (device != null && device.getVirtualType() != null && VirtualizationUtil.getVirtualHostTypes().contains(device.getVirtualType())) {
			return true;
		}
		// When both lookups return -1, that -1 is what gets posted for the agent.
		AgentUtil.postAgentDiscUpdater(agentKey, Long.valueOf(moid), true);
		return false;
	}
}
