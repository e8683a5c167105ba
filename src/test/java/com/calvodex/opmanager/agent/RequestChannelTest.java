/*
 * Exercises the request channel between server and agent. Requests queued with AgentRequestHandler
 * reach an agent when it polls through AgentServer, and the agent answers, acknowledges or asks
 * for checksums and files through DataAgentHandlerServlet. The class also checks the agent
 * download package, the settings file read at start, and pushes of port and address changes. The
 * settings file is written before start so that start reads it. Several tests map host chan5 and
 * reuse that agent.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServer.await;
import static com.calvodex.opmanager.agent.AgentServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5 agent polls and answers, J6 server requests with answers, J7 download package, J11 agent settings file. */
public class RequestChannelTest {

	static AgentServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new AgentServer();
		// The second SERVER_PORT is beyond 65535; the settings test expects 8443 to remain and an
		// audit entry for the invalid value.
		Files.writeString(server.file("conf/AgentSettings.conf").toPath(), "SERVER_PORT 8443\nSERVER_PORT 99999\nPROXY_ENABLED NO\n");
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}


	/**
	 * Sends the session id as AGENTCOMKEY through post's extra name and value arguments rather
	 * than in the body.
	 */
	static HttpResponse<byte[]> answer(String[] agent, String query, String json) throws Exception {
		return server.post("/servlets/DataAgentHandlerServlet?agentKey=" + agent[0] + "&" + query, json, "AGENTCOMKEY", agent[1]);
	}

	@Test
	void agentGetsItsPendingRequestsAndAcknowledgesThem() throws Exception {
		String[] agent = server.mappedAgent("chan1", "10.5.0.1");
		// A freshly mapped agent already has a query-configuration download pending, with its zip
		// under agent/conf/<key>.
		JSONObject request = server.pollFor(agent, "DOWNLOAD_QUERYCONF");
		assertEquals("/agent/conf/" + agent[0] + "/queryconf.zip", request.getString("DOWNLOAD_URL"));
		assertEquals("YES", request.getString("RESPONSE_NEEDED"));
		assertTrue(server.file("agent/conf/" + agent[0] + "/queryconf.zip").exists());
		// Answers are UTF-16LE JSON; the checksum is the lowercase hex SHA-256 of the zip on disk.
		String checksum = new String(answer(agent, "operation=CHECKSUM&fileName=queryconf.zip", null).body(), StandardCharsets.UTF_16LE);
		assertEquals(sha256(Files.readAllBytes(server.file("agent/conf/" + agent[0] + "/queryconf.zip").toPath())), new JSONObject(checksum).getString("Checksum"));
		// Reporting success for the request id removes the request, so the next poll is empty.
		answer(agent, "action=DOWNLOAD_QUERYCONF&status=success&moId=" + agent[0] + "&requestId=" + request.getString("AGENT_REQUEST_ID"), null);
		assertEquals(0, server.poll(agent).length());

		Properties secondary = new Properties();
		secondary.put("REQUEST_TYPE", "SEC_SERVER_INFO");
		secondary.put("agentKey", agent[0]);
		secondary.put("SEC_SERVER_NAME", "standby.corp");
		// A SEC_SERVER_INFO request needs no answer: one poll delivers it and the next poll no
		// longer has it.
		AgentRequestHandler.getInstance().sendRequest(secondary);
		JSONObject info = server.poll(agent).getJSONObject(0);
		assertEquals("standby.corp", info.getString("SEC_SERVER_NAME"));
		assertEquals("NO", info.getString("RESPONSE_NEEDED"));
		assertEquals(0, server.poll(agent).length());
		// Sent again, the pending request also appears in the ITWORKFLOW answer.
		AgentRequestHandler.getInstance().sendRequest(secondary);
		assertTrue(new String(answer(agent, "operation=ITWORKFLOW", null).body(), StandardCharsets.UTF_16LE).contains("standby.corp"));
	}

	@Test
	void serverRequestGetsTheAgentsAnswer() throws Exception {
		String[] agent = server.mappedAgent("chan2", "10.5.0.2");
		Properties request = new Properties();
		request.put("REQUEST_TYPE", "DISCOVER_SERVICES");
		request.put("agentKey", agent[0]);
		request.put("WMIQUERY", "Select Name,DisplayName,Started,StartMode,ProcessId from Win32_Service");
		// fetch blocks on another thread until the agent answers, so this thread can play the
		// agent.
		CompletableFuture<Object> result = fetch(request);
		JSONObject sent = server.pollFor(agent, "DISCOVER_SERVICES");
		assertEquals("Select Name,DisplayName,Started,StartMode,ProcessId from Win32_Service", sent.getString("WMIQUERY"));
		String requestId = sent.getString("AGENT_REQUEST_ID");
		// The answer repeats the request id, and the reply map keys each service as
		// DisplayName::Name.
		answer(agent, "action=DISCOVER_SERVICES&requestId=" + requestId, "{\"AGENT_REQUEST_ID\":\"" + requestId + "\",\"List_WindowsServices\":[{\"Name\":\"Spooler\",\"DisplayName\":\"Print Spooler\",\"Started\":\"True\",\"StartMode\":\"Auto\",\"ProcessId\":\"1234\"},"
				+ "{\"Name\":\"Fax\",\"DisplayName\":\"Fax\",\"Started\":\"False\",\"StartMode\":\"Disabled\",\"ProcessId\":\"0\"}]}");
		Map services = (Map) result.get();
		// status is Started when that is True, as for Spooler, and otherwise the StartMode, as
		// Disabled for Fax.
		assertEquals("True", ((Properties) services.get("Print Spooler::Spooler")).getProperty("status"));
		assertEquals("Disabled", ((Properties) services.get("Fax::Fax")).getProperty("status"));
		// An answered request is no longer handed out in polls.
		assertFalse(server.poll(agent).toString().contains("DISCOVER_SERVICES"));
	}

	@Test
	void duplicateIsRefusedAndUnansweredRequestTimesOut() throws Exception {
		String[] agent = server.mappedAgent("chan3", "10.5.0.3");
		Properties request = new Properties();
		request.put("REQUEST_TYPE", "TEST_MONITOR");
		request.put("agentKey", agent[0]);
		request.put("graphKey", "CPU Utilization_PDNAME_WMI-CPUUtilization");
		long started = System.currentTimeMillis();
		CompletableFuture<Object> result = fetch(request);
		server.pollFor(agent, "TEST_MONITOR");
		// The same Properties sent while the first is pending is refused as a duplicate, and the
		// first call, never answered, returns null after at least 50 seconds.
		assertEquals("AGENT_REQUEST_DUPLICATED", AgentRequestHandler.getInstance().sendRequest(request));
		assertNull(result.get());
		assertTrue(System.currentTimeMillis() - started >= 50000);
	}

	@Test
	void pendingRequestSurvivesARestart() throws Exception {
		String[] agent = server.mappedAgent("chan4", "10.5.0.4");
		// With the server stopped, the pending download is still in AGENTREQUESTDETAILS, and after
		// start it is polled again.
		server.stop();
		assertEquals("DOWNLOAD_QUERYCONF", value("select REQUEST_TYPE from AGENTREQUESTDETAILS where AGENT_KEY=" + agent[0]));
		server.start();
		assertEquals("/agent/conf/" + agent[0] + "/queryconf.zip", server.pollFor(agent, "DOWNLOAD_QUERYCONF").getString("DOWNLOAD_URL"));
	}

	@Test
	void downloadPackageHoldsInstallerAndServerInfo() throws Exception {
		String[] agent = server.mappedAgent("chan5", "10.5.0.5");
		HttpResponse<byte[]> download = answer(agent, "operation=DOWNLOAD_FILE&fileName=OpManagerAgent.zip", null);
		JSONObject serverInfo = null;
		int entries = 0;
		// The package must hold exactly two entries, one of them OPMAgentServerInfo.json in
		// UTF-16LE.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
				if (entry.getName().equals("OPMAgentServerInfo.json")) {
					serverInfo = new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_16LE)).getJSONObject("serverInfoJson");
				}
			}
		}
		assertEquals(2, entries);
		AgentRemInstaller installer = AgentRemInstaller.getInstance();
		// Keys in serverInfoJson are encrypted too, so each is looked up by its encrypted name;
		// ProvKey is decrypted twice to give the AGENT communication key, ServerSecurePort once to
		// give the 8443 from the settings file.
		assertEquals(PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT"), installer.pocoDecryptString(installer.pocoDecryptString(serverInfo.getString(installer.pocoEncryptString("ProvKey")))));
		assertEquals("8443", installer.pocoDecryptString(serverInfo.getString(installer.pocoEncryptString("ServerSecurePort"))));
		String checksum = new String(answer(agent, "operation=CHECKSUM&fileName=OpManagerAgent.zip", null).body(), StandardCharsets.UTF_16LE);
		// For this zip the checksum field pads the hex digest with one space on each side.
		assertEquals(" " + sha256(download.body()) + " ", new JSONObject(checksum).getString("Checksum"));

		// A checksum request for setup.exe gets an empty body and one audit entry naming the file
		// and the agent key.
		assertEquals(0, answer(agent, "operation=CHECKSUM&fileName=setup.exe", null).body().length);
		assertEquals("1", value("select count(*) from AuditEntry where DESCRIPTION = 'Checksum of the file setup.exe refused for the agent " + agent[0] + ".'"));
		// The installer is changed on disk so that both its check and the package build fail, then
		// restored in finally so later steps and tests see the real file.
		byte[] installerFile = Files.readAllBytes(server.file("OpManagerAgent.msi").toPath());
		Files.writeString(server.file("OpManagerAgent.msi").toPath(), "changed");
		try {
			assertFalse(AgentMsiHandler.getInstance().validateChecksumForFile("OpManagerAgent.msi"));
			assertFalse(AgentMsiHandler.getInstance().createAgentDownloadFile());
		} finally {
			Files.write(server.file("OpManagerAgent.msi").toPath(), installerFile);
		}
		// A probe names its zip at start; a zip of an earlier run, not checked since, is there when it is renamed.
		AgentMsiHandler probe = new AgentMsiHandler(); // own locks: a hang here cannot block the later restart
		// isProbe is static, so it is reset in finally even if the rename times out.
		NmsUtil.isProbe = true;
		try {
			// The east zip is written after the first naming; renaming to west must then finish
			// within 20 seconds, and assertTimeoutPreemptively runs it on another thread and
			// abandons it on timeout.
			probe.setZipFileName("east", true);
			Files.write(server.file("agent/download/OpManagerAgent_east.zip").toPath(), download.body());
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> probe.setZipFileName("west", false));
		} finally {
			NmsUtil.isProbe = false;
		}
		// The rename sets the global download name and leaves the west zip on disk, and the shared
		// handler can still build the package.
		assertEquals("OpManagerAgent_west.zip", AgentConstants.agent_DOWNLOAD);
		assertTrue(server.file("agent/download/OpManagerAgent_west.zip").exists());
		assertTrue(AgentMsiHandler.getInstance().createAgentDownloadFile());
	}

	@Test
	void settingsFileIsCheckedAndPushedToAgents() throws Exception {
		String[] agent = server.mappedAgent("chan5", "10.5.0.5");
		// The cache holds 8443 rather than 99999, and one audit entry at level 1 reports the
		// invalid values.
		assertEquals("8443", AgentRequestHandler.agentSettingsCache.get("SERVER_PORT"));
		assertEquals("1", value("select AUDITLEVEL from AuditEntry where DESCRIPTION like 'The agent settings file has values that are not valid%'"));
		// The SERVER_CONFIG_UPDATE request carries the cached settings.
		AgentUtil.sendRequestType(agent[0], "SERVER_CONFIG_UPDATE");
		JSONObject update = server.pollFor(agent, "SERVER_CONFIG_UPDATE");
		assertEquals("8443", update.getString("SERVER_PORT"));
		assertEquals("NO", update.getString("PROXY_ENABLED"));
	}

	@Test
	void webPortAndVirtualIPArePushedToEveryAgent() throws Exception {
		String[] agent = server.mappedAgent("chan5", "10.5.0.5");
		// Both updates are queued for each agent, so one poll returns WEBPORT_UPDATE with the new
		// port and SERVER_VIP_UPDATE with the new address as NAT_SERVER_NAME.
		AgentUtil.updateWebPortToAgents("8444");
		AgentUtil.updateVitualIPToAgents("10.5.9.9");
		String requests = server.poll(agent).toString();
		assertTrue(requests.contains("\"SERVER_PORT\":\"8444\"") && requests.contains("\"REQUEST_TYPE\":\"WEBPORT_UPDATE\""));
		assertTrue(requests.contains("\"NAT_SERVER_NAME\":\"10.5.9.9\"") && requests.contains("\"REQUEST_TYPE\":\"SERVER_VIP_UPDATE\""));
	}

	/**
	 * supplyAsync runs the blocking call on the common pool; the future completes with its return
	 * value, which is null when no answer came.
	 */
	static CompletableFuture<Object> fetch(Properties request) throws Exception {
		AgentRequestHandler handler = AgentRequestHandler.getInstance();
		return CompletableFuture.supplyAsync(() -> handler.sendRequestAndFetchResponseFromAgent(request));
	}

	static String sha256(byte[] bytes) throws Exception {
		// HexFormat.of() gives lowercase hex with no separators, the form the checksum answers are
		// compared against.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
