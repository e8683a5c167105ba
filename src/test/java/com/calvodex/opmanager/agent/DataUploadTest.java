/*
 * Starts one server with one mapped agent for the class and seeds WMI definitions and two
 * polled-data rows on its device. The tests then upload zips built the way the agent builds them.
 * Each zip holds one UTF-16LE JSON file per monitor, keyed by policy, device and OID joined with
 * tabs, and is AES-encrypted under the key the agent got at registration. The tests check the
 * stored values, the rejection of a zip under another key and of bad names or sessions, and the
 * processing of a zip left in the received folder over a restart.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServer.await;
import static com.calvodex.opmanager.agent.AgentServer.sql;
import static com.calvodex.opmanager.agent.AgentServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4: an agent uploads its collected data as an encrypted zip, the server stores the monitor values. */
public class DataUploadTest {

	static AgentServer server;
	static String[] agent;

	@BeforeAll
	static void start() throws Exception {
		server = new AgentServer().start();
		agent = server.mappedAgent("up1", "10.4.0.1");
		// The expressions in WMIPolledData set the expected numbers: CPU is stored as 100 minus
		// PercentIdleTime, and free space as bytes divided by 1073741824 per disk, with the
		// instance taken from $Name.
		sql("INSERT INTO WMIClass VALUES (1, 'ROOT\\CIMV2', 'Win32_PerfFormattedData_PerfOS_Processor'), (2, 'ROOT\\CIMV2', 'Win32_LogicalDisk')");
		sql("INSERT INTO WMIPolledData VALUES ('CPU Utilization', 1, '100-PercentIdleTime', 'Name=''_Total''', NULL), ('Partition Details', 2, 'FreeSpace/1073741824', 'DriveType=3', '$Name')");
		sql("INSERT INTO PolledData (NAME, AGENT, OID, PARENTOBJ, POLICYNAME, PROTOCOL) VALUES ('WMI-CPUUtilization', 'up1.corp', 'CPU Utilization', 'up1.corp', 'WMI-CPUUtilization', 'WMI'), ('WMI-FreeSpace', 'up1.corp', 'Partition Details', 'up1.corp', 'WMI-FreeSpace', 'WMI')");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static byte[] dataZip(String password, String name) throws Exception {
		File dir = Files.createTempDirectory("agentdata").toFile();
		File cpu = new File(dir, "cpu_" + agent[0] + "_1.txt");
		Files.write(cpu.toPath(), ("{\"AGENTKEY\":\"" + agent[0] + "\",\"DATACOLLECTTIME\":\"1796900000\",\"WMI-CPUUtilization\\tup1.corp\\tCPU Utilization\":[{\"PercentIdleTime\":\"63\",\"Name\":\"_Total\"}]}").getBytes(StandardCharsets.UTF_16LE));
		File disk = new File(dir, "disk_" + agent[0] + "_1.txt");
		Files.write(disk.toPath(), ("{\"AGENTKEY\":\"" + agent[0] + "\",\"DATACOLLECTTIME\":\"1796900000\",\"WMI-FreeSpace\\tup1.corp\\tPartition Details\":[{\"Name\":\"C:\",\"FreeSpace\":\"10737418240\"},{\"Name\":\"D:\",\"FreeSpace\":\"5368709120\"}]}").getBytes(StandardCharsets.UTF_16LE));
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		File zip = new File(dir, name);
		// The password is the plain zip key that register returned.
		new ZipFile(zip, password.toCharArray()).addFiles(List.of(cpu, disk), parameters);
		return Files.readAllBytes(zip.toPath());
	}

	HttpResponse<byte[]> upload(String fileName, byte[] zip, String session) throws Exception {
		// The session travels in the AGENTCOMKEY header here, not in the body.
		return server.postBytes("/servlets/FileCollector?AGENTKEY=" + agent[0] + "&FILENAME=" + fileName + "&action=FileID", zip, "AGENTCOMKEY", session);
	}

	@Test
	void uploadedDataBecomesMonitorValues() throws Exception {
		HttpResponse<byte[]> response = upload("data_" + agent[0] + "_1.zip", dataZip(agent[2], "data.zip"), agent[1]);
		AgentRemInstaller installer = AgentRemInstaller.getInstance();
		assertEquals(agent[2], installer.pocoDecryptString(installer.pocoDecryptString(response.headers().firstValue("FileID").get())));
		// Idle 63 gives 100 − 63 = 37; C: 10737418240 / 1073741824 = 10 and D: 5368709120 /
		// 1073741824 = 5.
		assertEquals("37", await("select VAL from StatsData where PDKEY like 'WMI-CPUUtilization%'", null));
		assertEquals("10", await("select VAL from StatsData where PDKEY like 'WMI-FreeSpace%' and INSTANCE='C:'", null));
		assertEquals("5", await("select VAL from StatsData where PDKEY like 'WMI-FreeSpace%' and INSTANCE='D:'", null));
		// The collect time in seconds is stored multiplied by 1000: 1796900000 becomes
		// 1796900000000.
		assertEquals("1796900000000", value("select TTIME from StatsData where PDKEY like 'WMI-CPUUtilization%'"));
	}

	@Test
	void zipOfAnotherKeyIsDroppedAndBadUploadsAreRefused() throws Exception {
		String before = value("select count(*) from StatsData");
		upload("other_" + agent[0] + "_2.zip", dataZip("not-the-agent-key", "other.zip"), agent[1]);
		// Processing runs in the background, so the test waits 2 s before checking that nothing
		// was stored.
		Thread.sleep(2000);
		assertEquals(before, value("select count(*) from StatsData"));
		// The test expects neither a received copy nor an extracted folder to remain for a zip
		// that cannot be opened with the agent's key.
		assertEquals(0, server.file("agent/data/received").list().length);
		assertTrue(!server.file("agent/data/extracted/other_" + agent[0] + "_2.zip").exists());
		// A name that climbs out of the folder is refused with 403; a wrong session is answered
		// with the UnAuthorised User errorCode header instead.
		assertEquals(403, upload("../x.zip", new byte[0], agent[1]).statusCode());
		assertEquals("UnAuthorised User", upload("x_" + agent[0] + "_3.zip", new byte[0], "wrong-session").headers().firstValue("errorCode").orElse(null));
	}

	@Test
	void zipLeftOverAtStopIsProcessedAtStart() throws Exception {
		server.stop();
		// The zip is written while the server is down, so only the startup pass can pick it up;
		// StatsData is cleared so the awaited 37 can only come from that file.
		Files.write(server.file("agent/data/received/left_" + agent[0] + "_4.zip").toPath(), dataZip(agent[2], "left.zip"));
		sql("DELETE FROM StatsData");
		server.start();
		assertEquals("37", await("select VAL from StatsData where PDKEY like 'WMI-CPUUtilization%'", null));
	}
}
