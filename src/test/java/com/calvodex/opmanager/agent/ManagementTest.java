/*
 * Drives agent management through the static utility classes, which share state with the embedded
 * webapp, while the agent side is played by polling and answering over HTTP. The tests run in the
 * order given and build on each other. Setup maps two agents and adds an unmapped device, srv9,
 * with the next free MOID. The second agent's device gets WMI and SNMP monitors, later tests remap
 * and convert the agents and add and delete a third, and the last test counts rows against the
 * licence. Running a test alone or in another order changes the expected counts and mappings.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServer.await;
import static com.calvodex.opmanager.agent.AgentServer.sql;
import static com.calvodex.opmanager.agent.AgentServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.nms.poll.PollAPI;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J12 listings, J13 mapping and deletion, J14 licence count, J15 deployment, J16 monitors through the agent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ManagementTest {

	static AgentServer server;
	static String[] first;
	static String[] second;
	static String spareMoid;

	@BeforeAll
	static void start() throws Exception {
		server = new AgentServer().start();
		first = server.mappedAgent("mg1", "10.7.0.1");
		second = server.mappedAgent("mg2", "10.7.0.2");
		// max+1 keeps the spare device's MOID clear of the two discovered devices.
		spareMoid = String.valueOf(Long.parseLong(value("select max(MOID) from ManagedObject")) + 1);
		// srv9 gets rows in four device tables but no agent mapping, so the first test expects it
		// as the only unmapped device.
		sql("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME) VALUES (" + spareMoid + ", 'srv9.corp', 'srv9')");
		sql("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES ('srv9.corp', '10.7.0.9')");
		sql("INSERT INTO OpManagerObject (NAME, VENDORID, CATEGORY) VALUES ('srv9.corp', 1, 'Server')");
		sql("INSERT INTO Node (NAME, DNSNAME) VALUES ('srv9.corp', 'srv9.corp')");
		sql("INSERT INTO WMIClass VALUES (1, 'ROOT\\CIMV2', 'Win32_PerfFormattedData_PerfOS_Processor'), (2, 'ROOT\\CIMV2', 'Win32_LogicalDisk')");
		sql("INSERT INTO WMIPolledData VALUES ('CPU Utilization', 1, '100-PercentIdleTime', 'Name=''_Total''', NULL), ('Partition Details', 2, 'FreeSpace/1073741824', 'DriveType=3', '$Name')");
		// mg2 gets one WMI monitor and one SNMP monitor; the polling test expects them to be
		// handled differently.
		sql("INSERT INTO PolledData (NAME, AGENT, OID, PARENTOBJ, POLICYNAME, PROTOCOL) VALUES ('WMI-CPUUtilization', 'mg2.corp', 'CPU Utilization', 'mg2.corp', 'WMI-CPUUtilization', 'WMI'), ('Interface', 'mg2.corp', 'ifIn', 'mg2.corp', 'Interface', 'SNMP')");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}


	// Answers the first pending request of the type the way an agent does, with the given JSON data
	static void answer(String[] agent, String requestType, String data) throws Exception {
		// pollFor gives null after 20 s without such a request, so a request that never arrives
		// fails here with a NullPointerException.
		String id = server.pollFor(agent, requestType).getString("AGENT_REQUEST_ID");
		server.post("/servlets/DataAgentHandlerServlet?agentKey=" + agent[0] + "&action=" + requestType + "&requestId=" + id, "{\"AGENT_REQUEST_ID\":\"" + id + "\"," + data + "}", "AGENTCOMKEY", agent[1]);
	}

	@Test
	@Order(1)
	void listingsShowAgentsWithTheirDevices() throws Exception {
		// Offset 0 returns both agents and offset 1 only the second, with a limit of 10 in both
		// cases.
		Vector list = AgentDetailsUtil.getListOfAgent("AgentObject.AGENTKEY", 0, 10);
		assertEquals(2, list.size());
		assertEquals("mg1.corp", ((Properties) list.get(0)).get("mappedDeviceName"));
		assertEquals("Clear", ((Properties) list.get(1)).get("statusMsg"));
		assertEquals(1, AgentDetailsUtil.getListOfAgent("AgentObject.AGENTKEY", 1, 10).size());
		Map installed = (Map) ((List) AgentDetailsUtil.getAgentList(null).get("installedAgents")).get(1);
		assertEquals("mg2.corp", installed.get("AGENT_MONAME"));
		assertEquals("10.7.0.2", installed.get("MAPPED_IPADDRESS"));
		assertEquals("Monitoring Agent", installed.get("AGENTTYPE"));
		assertEquals("mg1.corp", AgentDetailsUtil.getAgentDetails(first[0]).get("moIdDeviceName"));
		assertEquals(Map.of(spareMoid, "srv9[10.7.0.9]"), AgentDetailsUtil.getNotMappedDeviceList());
		assertTrue(AgentDetailsUtil.getNotMappedAgentList().isEmpty());
		assertEquals("2", AgentUtil.getAgentsCount());
		assertEquals(Map.of(0, 2, 2, 0, 3, 2), AgentUtil.getAgentsTypeVsCount());
		Properties page = AgentDetailsUtil.getPageParameters(25, 10, 3);
		// 25 rows at 10 per page make 3 pages; page 3 covers rows 21 to 25, and its previous page
		// is 2.
		assertEquals(List.of(3, 21, 25, 2), List.of(page.get("NoOfPages"), page.get("startLimit"), page.get("endLimit"), page.get("previousPage")));
		assertEquals("Agent Not Communicating", AgentDetailsUtil.getStatusMessage("4"));
	}

	@Test
	@Order(2)
	void monitorsOfTheDeviceGoThroughTheAgent() throws Exception {
		String device = "mg2.corp";
		String moid = value("select MOID from ManagedObject where NAME='" + device + "'");
		sql("INSERT INTO ProcessMonitor VALUES (" + moid + ", 'sqlservr.exe')");
		sql("INSERT INTO NTServiceMonitor VALUES (" + moid + ", 'Spooler')");
		// The returned path is a zip whose queryconf.txt, in UTF-16LE, holds the queries built
		// from the device's monitors, including the service and process monitors just added.
		String zip = AgentUtil.createJsonFile(second[0]);
		String conf;
		try (ZipFile zipFile = new ZipFile(zip)) {
			conf = new String(zipFile.getInputStream(zipFile.getEntry("queryconf.txt")).readAllBytes(), StandardCharsets.UTF_16LE);
		}
		assertTrue(conf.contains("\"WMIQUERY\":\"SELECT PercentIdleTime FROM Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total'\""));
		assertTrue(conf.contains("Select Name,DisplayName from Win32_Service WHERE State = 'Running' AND ( Name='Spooler' )"));
		assertTrue(conf.contains("\"Name\":\"Process.Info\""));
		Vector oids = new Vector(List.of("Partition Details"));
		// FreeSpace/1073741824 with the instance $Name becomes a query for FreeSpace and Name,
		// filtered by DriveType=3.
		assertEquals("SELECT FreeSpace,Name FROM Win32_LogicalDisk WHERE DriveType=3", ((Map) AgentDetailsUtil.getWMIQueriesForDevice(device, oids, new HashMap()).get(0)).get("wmiQuery"));

		// getPartitions blocks until the agent replies, so it runs on another thread while answer
		// plays the agent.
		CompletableFuture<Vector> partitions = CompletableFuture.supplyAsync(() -> AgentDetailsUtil.getPartitions("Partition Details", device));
		answer(second, "PROPERTY_UPDATE", "\"DISK_PARTITION\":[{\"Name\":\"C:\"},{\"Name\":\"D:\"}]");
		// Each partition comes back as a two-element list with an empty first element.
		assertEquals(List.of(List.of("", "C:"), List.of("", "D:")), partitions.get());

		Properties test = new Properties();
		test.put("REQUEST_TYPE", "TEST_MONITOR");
		test.put("agentKey", second[0]);
		test.put("graphKey", "CPU Utilization_PDNAME_WMI-CPUUtilization");
		AgentRequestHandler handler = AgentRequestHandler.getInstance();
		// The same pattern: the request waits for the TEST_MONITOR answer, and idle 63 comes back
		// as 37 under the property -1.
		CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> handler.sendRequestAndFetchResponseFromAgent(test));
		String pdKey = "WMI-CPUUtilization\\t" + device + "\\tCPU Utilization";
		answer(second, "TEST_MONITOR", "\"AGENTKEY\":\"" + second[0] + "\",\"MONITOR_NAME\":\"" + pdKey + "\",\"" + pdKey + "\":[{\"PercentIdleTime\":\"63\"}]");
		assertEquals("37", ((Properties) result.get()).getProperty("-1"));
		// An empty instance list is refused and logged once as an Instance Data Not Found failure.
		assertFalse(AgentWMIProvider.getInstance().storeDataForWMIImproved(device, Map.of("WMI-CPUUtilization\t" + device + "\tCPU Utilization", List.of()), 0, null));
		assertEquals("1", value("select count(*) from DataCollectionFailure where ERRORMESSAGE like 'Instance Data Not Found%'"));

		assertTrue(server.poll(second).toString().contains("DOWNLOAD_QUERYCONF"));
		// A success acknowledgement removes the pending download request; updating NT service
		// monitors for mg2 queues it again, while srv9 has no agent to notify.
		server.post("/servlets/DataAgentHandlerServlet?agentKey=" + second[0] + "&action=DOWNLOAD_QUERYCONF&status=success&moId=" + second[0], null, "AGENTCOMKEY", second[1]);
		assertFalse(server.poll(second).toString().contains("DOWNLOAD_QUERYCONF"));
		AgentUtil.updateAgentForNTServiceMonitor(new Vector(List.of(device, "srv9.corp")));
		assertTrue(server.poll(second).toString().contains("DOWNLOAD_QUERYCONF"));
		assertEquals(List.of("mg1.corp"), AgentUtil.agentsToUpdateForProcessMonitor(List.of("mg1.corp", device, "srv9.corp")));
	}

	@Test
	@Order(3)
	void wmiPollerTableBecomesStoredValues() throws Exception {
		// The stub fetcher answers every query with one row, PercentIdleTime 80, so the stored CPU
		// value is 100 − 80 = 20.
		WMIDataFetcherInterface fetcher = props -> {
			DefaultTableModel table = new DefaultTableModel(new Object[] { "PercentIdleTime" }, 0);
			table.addRow(new Object[] { "80" });
			return table;
		};
		PollAPI polls = PollAPI.getInstance();
		// run is called directly on the test thread with both rows; only the WMI row's stored
		// value is checked.
		new WMIDataHandler(fetcher, new Vector(List.of(polls.getPolledData("Interface\tmg2.corp\tifIn"), polls.getPolledData("WMI-CPUUtilization\tmg2.corp\tCPU Utilization"))), null).run();
		// order by ID desc takes the newest row, which is the one this run wrote.
		assertEquals("20", value("select VAL from StatsData where PDKEY = 'WMI-CPUUtilization\tmg2.corp\tCPU Utilization' order by ID desc"));
	}

	@Test
	@Order(4)
	void pollingOfTheDeviceFollowsTheAgent() throws Exception {
		// Moving polling to the agent turns the SNMP row off and marks the WMI row as reported by
		// mg2.corp.
		AgentUtil.updatePollingPDs("mg2.corp");
		assertEquals("false", value("select ACTIVE from PolledData where NAME='Interface' and AGENT='mg2.corp'"));
		assertEquals("mg2.corp", value("select REPORTINGSERVER from PolledData where NAME='WMI-CPUUtilization' and AGENT='mg2.corp'"));
		assertTrue(AgentUtil.disablePollingPDs("mg2.corp"));
		assertEquals("false", value("select ACTIVE from PolledData where NAME='WMI-CPUUtilization' and AGENT='mg2.corp'"));
		// disablePollingPDs also turns off the device's stat row.
		assertEquals("false", value("select ACTIVE from PolledData where NAME='stat' and AGENT='mg2.corp'"));
	}

	@Test
	@Order(5)
	void agentIsRemappedAndConvertedBack() throws Exception {
		// Remapping mg1 to srv9 replaces its mapping MOID with the spare one.
		Map result = AgentUtil.getInstance().updateAgentDetails(first[0], Long.valueOf(spareMoid), "false", 2, false);
		assertEquals("The agent mg1 is mapped to the device srv9.", result.get("resultMsg"));
		assertEquals(spareMoid, value("select MOID from AgentVsMOMappings where AGENTID=" + first[0]));
		// Converting mg2 back to a plain device sets its mapping to -5 and its type to 1, clears
		// the device's agent type, and queues DELETE_DEVICE for the agent.
		assertTrue(AgentUtil.agentTONormalDevConversion(second[0]));
		assertEquals("-5", value("select MOID from AgentVsMOMappings where AGENTID=" + second[0]));
		assertEquals("1", value("select TYPE from AgentObject where AGENTKEY=" + second[0]));
		assertEquals("", value("select AGENTTYPE from OpManagerObject where NAME='mg2.corp'"));
		assertTrue(server.poll(second).toString().contains("DELETE_DEVICE"));
		// Removing srv9's mapping sets mg1 to -5 as well, so both agents then show as unmapped.
		assertTrue(AgentDetailsUtil.removeDeviceMapping(spareMoid));
		assertEquals("-5", value("select MOID from AgentVsMOMappings where AGENTID=" + first[0]));
		assertEquals(Map.of(first[0], "mg1", second[0], "mg2"), AgentDetailsUtil.getNotMappedAgentList());
	}

	@Test
	@Order(6)
	void deletingAMonitoringAgentRemovesItsDevice() throws Exception {
		String[] third = server.mappedAgent("mg3", "10.7.0.3");
		// A proxy answers getParameter("selectedDevices") with mg3's key and returns null for
		// every other call.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") && "selectedDevices".equals(args[0]) ? third[0] : null);
		assertEquals("The monitoring agent mg3 is being uninstalled and deleted.", AgentUtil.getInstance().deleteAgentDetails(request).get("message"));
		assertNull(value("select MOID from ManagedObject where NAME='mg3.corp'"));
		// Deletion removes the device at once but keeps the agent row with status 1 and queues
		// DELETE_DEVICE; the agent's UNINSTALL report then removes the row.
		assertEquals("1", value("select STATUS from AgentObject where AGENTKEY=" + third[0]));
		assertTrue(server.poll(third).toString().contains("DELETE_DEVICE"));
		assertEquals("1", value("select count(*) from AuditEntry where DESCRIPTION = 'The monitoring agent mg3.corp is being uninstalled and deleted.'"));
		server.post("/servlets/StatusUpdateServlet?agentKey=" + third[0] + "&agentStatus=UNINSTALL", "{\"AGENTCOMKEY\":\"" + third[1] + "\"}");
		assertNull(value("select AGENTKEY from AgentObject where AGENTKEY=" + third[0]));
	}

	@Test
	@Order(7)
	void deployReportsTheInstallerResult() throws Exception {
		// An unresolvable host is expected to give 60005, which maps to the network-path message.
		assertEquals(60005, AgentUtil.getInstance().initDeployAgent("no-such-host.invalid", "corp\\admin", "secret"));
		assertEquals("The agent could not be deployed on no-such-host.invalid: the network path was not found.", AgentRemInstaller.getErrorMsgForErrorCode(60005, "no-such-host.invalid"));
		// A user name in name@domain form is expected to give 8104 against localhost.
		assertEquals(8104, AgentUtil.getInstance().initDeployAgent("localhost", "admin@corp", "secret"));
		// The installer is changed to force a checksum mismatch and restored in finally, so later
		// tests find the file intact.
		byte[] installer = Files.readAllBytes(server.file("OpManagerAgent.msi").toPath());
		Files.writeString(server.file("OpManagerAgent.msi").toPath(), "changed");
		try {
			assertEquals(8113, AgentUtil.getInstance().initDeployAgent("localhost", "admin", "secret"));
			assertEquals("The checksum of the agent files does not match, the agent is not deployed.", AgentRemInstaller.getErrorMsgForErrorCode(8113, "localhost"));
		} finally {
			Files.write(server.file("OpManagerAgent.msi").toPath(), installer);
		}
	}

	@Test
	@Order(8)
	void licenceFlagFollowsTheAgentCount() throws Exception {
		// Here AgentObject holds only mg1 and mg2, mg3's row having gone in the deletion test,
		// within the count of 5. Four extra rows make 6 and set the flag, and mg1's uninstall
		// removes a row and is expected to clear it again.
		AgentUtil.checkLicenseForAgents();
		assertEquals(5, AgentUtil.currentLicenseCount);
		assertFalse(AgentUtil.isLicenseLimitExceeds);
		for (int key = 101; key <= 104; key++) {
			sql("INSERT INTO AgentObject (AGENTKEY, HOSTNAME) VALUES (" + key + ", 'extra" + key + "')");
		}
		AgentUtil.checkLicenseForAgents();
		assertTrue(AgentUtil.isLicenseLimitExceeds);
		server.post("/servlets/StatusUpdateServlet?agentKey=" + first[0] + "&agentStatus=UNINSTALL", "{\"AGENTCOMKEY\":\"" + first[1] + "\"}");
		assertFalse(AgentUtil.isLicenseLimitExceeds);
	}
}
