/*
 * Builds a throwaway server home for a test class by copying two template trees into a temp
 * directory, stubs last so their files replace same-named ones. start runs the webapp on a port
 * the OS picks, and every request method reads the port from the connector, so a server that was
 * stopped and restarted is still reached. The helpers use the agents' wire format: JSON bodies in
 * UTF-16LE carrying the session under AGENTCOMKEY, and extra headers given as name/value pairs.
 * The static SQL helpers reach the server's database through its connection pool. await and
 * pollFor retry every 200 ms to cover the server's background threads.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: the webapp with its web.xml in an embedded Jetty on a free port, on a fresh server home laid from
 * src/main/home and stubs/home as the build lays it.
 */
public class AgentServer {

	public static final String VERSION = "12.8.190";
	public final Path home;
	private Server server;
	private final HttpClient client = HttpClient.newHttpClient();

	public AgentServer() throws Exception {
		home = Files.createTempDirectory("server-home");
		for (Path template : new Path[] { Path.of("src/main/home"), Path.of("stubs/home") }) {
			try (Stream<Path> files = Files.walk(template)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path target = home.resolve(template.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else {
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		// Set before start, so the webapp resolves its home here; each new AgentServer points the
		// property at its own copy.
		System.setProperty("server.home", home.toString());
	}

	public AgentServer start() throws Exception {
		// Port 0 lets the OS choose a free port.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// With parent-first loading the webapp uses the test's classes, so AgentUtil and the
		// handler singletons that tests call directly are the same objects the servlets use.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public HttpResponse<byte[]> post(String path, String body, String... headers) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Content-Type", "application/json");
		// headers alternate names and values; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// A null body sends no body; text is sent as UTF-16LE, which poll decodes the same way.
		request.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.getBytes(StandardCharsets.UTF_16LE)));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public HttpResponse<byte[]> postBytes(String path, byte[] body, String... headers) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Content-Type", "application/octet-stream");
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// The bytes go out unchanged, for uploads such as zips.
		return client.send(request.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A GET carrying the agent's session in its body, as agents send it (null: none). */
	public HttpResponse<byte[]> get(String path, String session) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.BodyPublisher body = session == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(("{\"AGENTCOMKEY\":\"" + session + "\"}").getBytes(StandardCharsets.UTF_16LE));
		// HttpClient allows a body on GET only through method("GET", body).
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).method("GET", body).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Registers a new agent; answers {agentKey, session, zip key} in plain text. */
	public String[] register(String hostName, String ipAddress) throws Exception {
		return register("OPMAGENT", PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT"), hostName, ipAddress, VERSION);
	}

	public String[] register(String agentKey, String session, String hostName, String ipAddress, String version) throws Exception {
		// timeStamp is in seconds. The host name gets .corp appended for the DNS name and uid-
		// prefixed for the unique ID, so mappedAgent("mg1", …) leads to a device named mg1.corp.
		HttpResponse<byte[]> response = post("/servlets/RegisterAgent?monagentKey=" + agentKey + "&agentVersion=" + version + "&timeStamp=" + System.currentTimeMillis() / 1000
				+ "&monagentID=" + hostName + "&monagentDNS=" + hostName + ".corp&agentUniqueID=uid-" + hostName + "&IpAddress=" + ipAddress + "&osName=Windows%202019", "{\"AGENTCOMKEY\":\"" + session + "\"}");
		String sessionHeader = response.headers().firstValue("AGENT_SESSIONID").orElse(null);
		String fileId = response.headers().firstValue("FileID").orElse(null);
		AgentRemInstaller installer = AgentRemInstaller.getInstance();
		// Four values come back: agentKey, the session decrypted once, the zip key decrypted twice
		// from FileID, and errorCode; a missing header gives null in its place.
		return new String[] { response.headers().firstValue("agentKey").orElse(null), sessionHeader == null ? null : installer.pocoDecryptString(sessionHeader),
				fileId == null ? null : installer.pocoDecryptString(installer.pocoDecryptString(fileId)), response.headers().firstValue("errorCode").orElse(null) };
	}

	/** Registers a new agent and waits until its device is discovered and mapped. */
	public String[] mappedAgent(String hostName, String ipAddress) throws Exception {
		String[] agent = register(hostName, ipAddress);
		// Waits until the device is mapped, that is, until the registration placeholder MOID -1
		// has been replaced by a positive one.
		await("select MOID from AgentVsMOMappings where MOID > 0 and AGENTID=" + agent[0], null);
		return agent;
	}

	/** The requests the agent gets when it polls. */
	public JSONArray poll(String[] agent) throws Exception {
		String body = new String(post("/servlets/DataAgentHandlerServlet?agentKey=" + agent[0] + "&operation=MONITORING", "{\"AGENTCOMKEY\":\"" + agent[1] + "\"}").body(), StandardCharsets.UTF_16LE);
		// An empty body, which comes back when nothing is pending, is read as no requests.
		return body.isEmpty() ? new JSONArray() : new JSONObject(body).getJSONArray("RequestList");
	}

	/** Polls as the agent, up to 20 s, until a request of the type comes; null if none. */
	public JSONObject pollFor(String[] agent, String requestType) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Object request : poll(agent)) {
				if (((JSONObject) request).getString("REQUEST_TYPE").equals(requestType)) {
					return (JSONObject) request;
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	public static List<List<String>> sql(String query) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Statement statement = ConnectionPool.getInstance().getConnection().createStatement()) {
			// execute returns false for an update, so inserts and deletes give an empty list.
			if (!statement.execute(query)) {
				return rows;
			}
			try (ResultSet rs = statement.getResultSet()) {
				while (rs.next()) {
					List<String> row = new ArrayList<String>();
					// Every column is read as a string, so results compare as text, for example
					// count(*) as "1".
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.add(rs.getString(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	public static String value(String query) throws Exception {
		List<List<String>> rows = sql(query);
		// Gives null when there are no rows, and also when the first column is SQL NULL.
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	/** Waits up to 20 s for the query to answer the expected first value (null: any value). */
	public static String await(String query, String expected) throws Exception {
		String actual = null;
		// The value is fetched inside the condition, so after 100 tries the last value is returned
		// even if it does not match, leaving the caller's assertion to fail on it.
		for (int i = 0; i < 100 && ((actual = value(query)) == null || (expected != null && !expected.equals(actual))); i++) {
			Thread.sleep(200);
		}
		return actual;
	}

	public File file(String relativePath) {
		return home.resolve(relativePath).toFile();
	}
}
