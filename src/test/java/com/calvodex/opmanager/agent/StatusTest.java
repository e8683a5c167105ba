/*
 * Checks how the server reacts to what agents report. Status posts change AgentObject.STATUS and
 * raise events, UNINSTALL removes the agent, a silent agent is flagged and recovers once it polls
 * again, and file-monitor alerts become events. Contact times are copied from
 * AgentAvailabilityHandler.agentVsTimeMap to LASTUPDATEDTIME after a notifyAll on waitForUpdate,
 * so the tests wait on the database with await.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServer.await;
import static com.calvodex.opmanager.agent.AgentServer.sql;
import static com.calvodex.opmanager.agent.AgentServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J8 agent status reports, J9 availability watch, J10 file-monitor alerts, through HTTP. */
public class StatusTest {

	static AgentServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new AgentServer().start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}


	/**
	 * Sends the session id as AGENTCOMKEY inside the JSON body.
	 */
	static HttpResponse<byte[]> report(String[] agent, String status) throws Exception {
		return server.post("/servlets/StatusUpdateServlet?agentKey=" + agent[0] + "&agentStatus=" + status, "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}");
	}

	/**
	 * Rows come as [SEVERITY, TEXT] in ID order; the entity is pasted into the SQL text.
	 */
	static List<List<String>> events(String entity) throws Exception {
		return sql("select SEVERITY, TEXT from Event where ENTITY = '" + entity + "' order by ID");
	}

	@Test
	void agentDownThenUpRaisesEventsForItsDevice() throws Exception {
		String[] agent = server.mappedAgent("st1", "10.6.0.1");
		// AGENT_DOWN sets STATUS 3 with a severity-2 event, AGENT_UP sets 5 with a severity-5
		// event, and neither leaves an Alert row.
		report(agent, "AGENT_DOWN");
		assertEquals("3", value("select STATUS from AgentObject where AGENTKEY=" + agent[0]));
		report(agent, "AGENT_UP");
		assertEquals("5", value("select STATUS from AgentObject where AGENTKEY=" + agent[0]));
		assertEquals(List.of(List.of("2", "The agent service is down."), List.of("5", "The agent service is up.")), events("st1.corp_AGENT_STATUS"));
		assertNull(value("select ENTITY from Alert where ENTITY = 'st1.corp_AGENT_STATUS'"));
		// A post with no body carries no communication key and is refused.
		assertEquals("UnAuthorised User", server.post("/servlets/StatusUpdateServlet?agentKey=" + agent[0] + "&agentStatus=AGENT_DOWN", null).headers().firstValue("errorCode").orElse(null));
	}

	@Test
	void uninstalledAgentIsRemoved() throws Exception {
		String[] agent = server.mappedAgent("st2", "10.6.0.2");
		// UNINSTALL removes the row, the device mapping and the cached session id, and the old
		// session id is refused afterwards.
		report(agent, "UNINSTALL");
		assertNull(value("select AGENTKEY from AgentObject where AGENTKEY=" + agent[0]));
		assertNull(value("select AGENTID from AgentVsMOMappings where AGENTID=" + agent[0]));
		assertFalse(AgentConstants.agentKeyVsSessionId.containsKey(agent[0]));
		assertEquals("UnAuthorised User", report(agent, "AGENT_UP").headers().firstValue("errorCode").orElse(null));
	}

	@Test
	void silentAgentIsFlaggedAndRecoversWhenItTalksAgain() throws Exception {
		String[] agent = server.mappedAgent("st3", "10.6.0.3");
		// A poll records the contact time in agentVsTimeMap; the test waits until that time is
		// stored.
		server.poll(agent);
		assertEquals(AgentAvailabilityHandler.agentVsTimeMap.get(agent[0]), await("select LASTUPDATEDTIME from AgentObject where AGENTKEY=" + agent[0], AgentAvailabilityHandler.agentVsTimeMap.get(agent[0])));

		// 20 × 60 × 1000 = 1,200,000 ms back; notifyAll must hold the monitor of waitForUpdate and
		// prompts the backdated time to be stored.
		String twentyMinutesAgo = String.valueOf(System.currentTimeMillis() - 20 * 60 * 1000L);
		AgentAvailabilityHandler.agentVsTimeMap.put(agent[0], twentyMinutesAgo);
		synchronized (AgentAvailabilityHandler.waitForUpdate) {
			AgentAvailabilityHandler.waitForUpdate.notifyAll();
		}
		await("select LASTUPDATEDTIME from AgentObject where AGENTKEY=" + agent[0], twentyMinutesAgo);
		// With the old time stored, the check sets STATUS 4 and raises a severity-3
		// not-communicating event.
		wakeStatusCheck();
		assertEquals("4", await("select STATUS from AgentObject where AGENTKEY=" + agent[0], "4"));
		assertEquals("3", await("select SEVERITY from Event where ENTITY = 'st3.corp_AGENT_STATUS' and TEXT like '%not communicating%'", null));

		// A new poll refreshes the time; once it is stored, the next check sets STATUS 5 with a
		// severity-5 event.
		server.poll(agent);
		await("select LASTUPDATEDTIME from AgentObject where AGENTKEY=" + agent[0], AgentAvailabilityHandler.agentVsTimeMap.get(agent[0]));
		wakeStatusCheck();
		assertEquals("5", await("select STATUS from AgentObject where AGENTKEY=" + agent[0], "5"));
		assertEquals("5", await("select SEVERITY from Event where ENTITY = 'st3.corp_AGENT_STATUS' and SEVERITY = 5", null));
	}

	@Test
	void contactTimesAreRetriedCalmlyWhileTheDatabaseFails() throws Exception {
		String[] agent = server.mappedAgent("st5", "10.6.0.5");
		// Renaming the table makes every write of contact times fail until finally renames it
		// back.
		sql("ALTER TABLE AgentObject RENAME TO AgentObjectAway");
		try {
			AgentAvailabilityHandler.agentVsTimeMap.put(agent[0], String.valueOf(System.currentTimeMillis()));
			synchronized (AgentAvailabilityHandler.waitForUpdate) {
				AgentAvailabilityHandler.waitForUpdate.notifyAll();
			}
			// Waits up to 50 × 200 ms = 10 seconds for the first logged failure, then one second
			// more, and expects still exactly one error line.
			for (int i = 0; i < 50 && persistErrors() == 0; i++) {
				Thread.sleep(200);
			}
			Thread.sleep(1000);
			assertEquals(1, persistErrors());
		} finally {
			sql("ALTER TABLE AgentObjectAway RENAME TO AgentObject");
		}
	}

	static long persistErrors() throws Exception {
		// Counts the lines of logs/serverout.txt that hold the persist error message.
		return Files.readAllLines(server.file("logs/serverout.txt").toPath()).stream().filter(line -> line.contains("Error while persisting the agent contact times")).count();
	}

	// The status thread checks once a minute after its first 8 minutes; an interrupt makes it check now.
	static void wakeStatusCheck() {
		// Finds the status thread by name among all live threads and interrupts each match.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("AgentStatusHandler")) {
				thread.interrupt();
			}
		}
	}

	@Test
	void fileMonitorAlertCarriesTheMonitorsText() throws Exception {
		String[] agent = server.mappedAgent("st4", "10.6.0.4");
		String moid = value("select MOID from AgentVsMOMappings where AGENTID=" + agent[0]);
		// The Java escapes give the path C:\logs\app.log; the rows link monitor 7 to the agent's
		// device and rule 70 for ERROR with a message template.
		sql("INSERT INTO filemonitors (FILEMONITORID, MONITORNAME, FILEPATH) VALUES (7, 'AppLog', 'C:\\logs\\app.log')");
		sql("INSERT INTO filemonitorsvsmoid VALUES (7, " + moid + ")");
		sql("INSERT INTO FILECONTAINSASSOCIATION VALUES (70, 7)");
		sql("INSERT INTO FILECONTAINSVALUES (FILECONTAINSID, STRINGVALUE, MESSAGE) VALUES (70, 'ERROR', '$MONITOR found ERROR $STRINGCOUNT times')");
		String alert = "/servlets/AgentActionServlet?agentKey=" + agent[0] + "&operation=triggerFileMonitoringAlert&monitorId=7&alarmSeverity=2&message=";
		// Message 3 fills $MONITOR with AppLog and $STRINGCOUNT with 3; message -1 raises the
		// file-not-found event with the path, and the monitor STATUS becomes 2.
		server.post(alert + "3", "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}");
		server.post(alert + "-1", "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}");
		assertEquals(List.of(List.of("2", "AppLog found ERROR 3 times"), List.of("2", "The file C:\\logs\\app.log of the monitor AppLog is not found.")), events("FileMonitor_FileContains_7"));
		assertEquals("2", value("select STATUS from filemonitors where FILEMONITORID=7"));
		// Message -2 sets the STATUS back to 5.
		server.post(alert + "-2", "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}");
		assertEquals("5", value("select STATUS from filemonitors where FILEMONITORID=7"));
	}
}
