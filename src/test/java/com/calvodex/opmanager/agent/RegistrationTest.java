/*
 * Drives agent registration, the upgrade check, termination and device discovery through HTTP on
 * one AgentServer shared by the whole class, then checks the database tables and static maps such
 * as AgentConstants.agentKeyVsSessionId and AgentUpgradeHandler.upgradeVec. Each register call
 * returns an array: slot 0 is the agent key, slot 1 the session id, slot 2 the password and slot 3
 * the result, "0" on success. The tests share the database, so each uses its own host names and
 * addresses. The licence test runs first and deletes its rows at the end.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServer.await;
import static com.calvodex.opmanager.agent.AgentServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J1 registration, J2 upgrade check, J3 discovery and mapping of the agent's device, through HTTP. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RegistrationTest {

	/**
	 * Started before the first test and stopped after the last, so agents registered by one test
	 * stay in the database for the others.
	 */
	static AgentServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new AgentServer().start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void newAgentIsRegisteredAndKeepsItsKey() throws Exception {
		String[] agent = server.register("reg1", "10.2.0.1");
		assertEquals("0", agent[3]);
		// The returned session id and password must match what was stored for the new key, and the
		// session id must also be cached in memory by key.
		assertEquals(agent[1], value("select AGENTSESSIONID from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals(agent[2], value("select AGENTPASSWORD from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals("reg1.corp", value("select FULLNAME from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals(agent[1], AgentConstants.agentKeyVsSessionId.get(agent[0]));
		// A second host gets a different key, while registering reg1 again returns its first key
		// and stores the session id just returned.
		String[] other = server.register("reg2", "10.2.0.2");
		assertNotEquals(agent[0], other[0]);
		String[] again = server.register("reg1", "10.2.0.1");
		assertEquals(agent[0], again[0]);
		assertEquals(again[1], value("select AGENTSESSIONID from AgentObject where AGENTKEY=" + agent[0]));
	}

	@Test
	void wrongCommunicationKeyOrMissingKeyIsRefused() throws Exception {
		// The five-argument form takes the key and communication key first; "OPMAGENT" with a
		// wrong communication key is refused in slot 3.
		assertEquals("UnAuthorised User", server.register("OPMAGENT", "wrong", "reg3", "10.2.0.3", AgentServer.VERSION)[3]);
		// A body with only AGENTCOMKEY and no agent details is refused through the errorCode
		// header, and neither refused call leaves a row for reg3.
		HttpResponse<byte[]> response = server.post("/servlets/RegisterAgent?agentVersion=" + AgentServer.VERSION, "{\"AGENTCOMKEY\":\"x\"}");
		assertEquals("Parameters are Invalid", response.headers().firstValue("errorCode").orElse(null));
		assertEquals(null, value("select AGENTKEY from AgentObject where HOSTNAME='reg3'"));
	}

	@Test
	@Order(1)
	void agentPastTheFreeLicenceLimitIsToldToRetry() throws Exception {
		// Registers agents until five exist; from an empty table that is lic0 to lic4, and lic4 is
		// registered whenever fewer than five rows were there at the start.
		String count = value("select count(*) from AgentObject");
		for (int i = Integer.parseInt(count); i < 5; i++) {
			assertEquals("0", server.register("lic" + i, "10.3.0." + i)[3]);
		}
		// A sixth agent gets RETRY with the key OPMAGENT, and no row is added.
		String[] refused = server.register("lic6", "10.3.0.6");
		assertEquals("RETRY", refused[3]);
		assertEquals("OPMAGENT", refused[0]);
		assertEquals("5", value("select count(*) from AgentObject"));
		String deletedKey = value("select AGENTKEY from AgentObject where HOSTNAME='lic4'");
		// Waits until lic4 is mapped to a device with a positive MOID before it is deleted by its
		// full name.
		await("select MOID from AgentVsMOMappings where MOID > 0 and AGENTID=" + deletedKey, null);
		AgentDetailsUtil.handleAgentDeletion("lic4.corp", null);
		// The deletion lets lic6 in, yet lic4 is refused again, and the count of rows whose STATUS
		// is not 1 stays at five.
		String[] added = server.register("lic6", "10.3.0.6");
		assertEquals("0", added[3]);
		assertEquals("RETRY", server.register("lic4", "10.3.0.4")[3]);
		assertEquals("5", value("select count(*) from AgentObject where STATUS!=1"));
		// After lic6 reports UNINSTALL, lic4 registers again and gets back the key it had before
		// deletion, so its row kept that key.
		server.post("/servlets/StatusUpdateServlet?agentKey=" + added[0] + "&agentStatus=UNINSTALL", "{\"AGENTCOMKEY\":\"" + added[1] + "\"}");
		assertEquals(deletedKey, server.register("lic4", "10.3.0.4")[0]);
		assertEquals("5", value("select count(*) from AgentObject where STATUS!=1"));
		// Removes every lic agent so later tests are not held at the limit.
		AgentServer.sql("delete from AgentObject where HOSTNAME like 'lic%'");
	}

	@Test
	void agentOfAnotherVersionIsQueuedForUpgrade() throws Exception {
		// A GET without the session id is refused and leaves the stored version unchanged.
		String[] agent = server.register("upg1", "10.2.0.4");
		assertEquals("UnAuthorised User", server.get("/servlets/RegisterAgent?monagentKey=" + agent[0] + "&agentVersion=12.8.100&timeStamp=1", null).headers().firstValue("errorCode").orElse(null));
		assertEquals(AgentServer.VERSION, value("select AGENT_VERSION from AgentObject where AGENTKEY=" + agent[0]));
		// With the session id and an older version the answer is AGENT_UPGRADE TRUE, the key is
		// queued in upgradeVec and the reported version is stored.
		HttpResponse<byte[]> old = server.post("/servlets/RegisterAgent?monagentKey=" + agent[0] + "&agentVersion=12.8.100&timeStamp=1", "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}");
		assertEquals("TRUE", old.headers().firstValue("AGENT_UPGRADE").orElse(null));
		assertTrue(AgentUpgradeHandler.upgradeVec.contains(agent[0]));
		assertEquals("12.8.100", value("select AGENT_VERSION from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals("TRUE", server.get("/servlets/RegisterAgent?monagentKey=" + agent[0] + "&agentVersion=12.8.100&timeStamp=1", agent[1]).headers().firstValue("AGENT_UPGRADE").orElse(null));
		AgentUpgradeHandler.tempVec.remove(agent[0]);
		assertEquals("UnAuthorised User", server.get("/servlets/FileCollector?AGENTKEY=" + agent[0], null).headers().firstValue("errorCode").orElse(null));
		// With the session id, FileCollector answers the current version in AGENT_UPGRADE; without
		// it, the call is refused.
		assertEquals(AgentServer.VERSION, server.get("/servlets/FileCollector?AGENTKEY=" + agent[0], agent[1]).headers().firstValue("AGENT_UPGRADE").orElse(null));
		// Registering again at the current version takes the key out of the upgrade queue.
		server.register(agent[0], agent[1], "upg1", "10.2.0.4", AgentServer.VERSION);
		assertTrue(!AgentUpgradeHandler.upgradeVec.contains(agent[0]));
	}

	@Test
	void deletedAgentIsTerminated() throws Exception {
		String[] agent = server.mappedAgent("del1", "10.2.0.6");
		AgentDetailsUtil.handleAgentDeletion("del1.corp", null);
		// After deletion by full name, the agent's next status GET is told to terminate.
		HttpResponse<byte[]> response = server.get("/servlets/RegisterAgent?monagentKey=" + agent[0] + "&agentVersion=" + AgentServer.VERSION + "&timeStamp=1", agent[1]);
		assertEquals("TERMINATE_AGENT", response.headers().firstValue("errorCode").orElse(null));
	}

	@Test
	void agentDeviceIsDiscoveredAndMapped() throws Exception {
		String[] agent = server.register("disc1", "10.2.0.5");
		// Discovery follows registration, so the test waits for the device and then for its
		// mapping to that MOID.
		String moid = await("select MOID from ManagedObject where NAME='disc1.corp'", null);
		assertNotNull(moid);
		assertEquals(moid, await("select MOID from AgentVsMOMappings where AGENTID=" + agent[0], moid));
		// The agent's TYPE becomes 3, its device gets a stat poll over SPOLL and the registered
		// address, and the agent is sent a query-configuration download.
		assertEquals("3", value("select TYPE from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals("SPOLL", value("select PROTOCOL from PolledData where NAME='stat' and PARENTOBJ='disc1.corp'"));
		assertEquals("10.2.0.5", value("select IPADDRESS from TopoObject where NAME='disc1.corp'"));
		assertEquals("/agent/conf/" + agent[0] + "/queryconf.zip", server.pollFor(agent, "DOWNLOAD_QUERYCONF").getString("DOWNLOAD_URL"));
	}

	@Test
	void agentOfAnExistingDeviceIsMappedToIt() throws Exception {
		// These four rows make exist1.corp a known device with MOID 900 before its agent
		// registers.
		AgentServer.sql("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME) VALUES (900, 'exist1.corp', 'exist1')");
		AgentServer.sql("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES ('exist1.corp', '10.2.0.9')");
		AgentServer.sql("INSERT INTO OpManagerObject (NAME, VENDORID) VALUES ('exist1.corp', 1)");
		AgentServer.sql("INSERT INTO Node (NAME, DNSNAME) VALUES ('exist1.corp', 'exist1.corp')");
		String[] agent = server.register("exist1", "10.2.0.9");
		// The agent is mapped to MOID 900, and no second device named exist1 is created.
		assertEquals("900", value("select MOID from AgentVsMOMappings where AGENTID=" + agent[0]));
		assertEquals("3", value("select TYPE from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals("1", value("select count(*) from ManagedObject where NAME like 'exist1%'"));
	}
}
