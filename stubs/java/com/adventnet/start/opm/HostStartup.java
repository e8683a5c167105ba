/* Stand-in for the host server's start: lays out the server home, opens the host database and creates the host's
 * tables and then the module's tables (idempotent, a restart keeps the data), and loads the native libraries, before
 * the module's own listener starts. With the system property db.port set, the database also accepts other processes at
 * jdbc:h2:tcp://localhost:<db.port>/<home>/db/opmanager. Also the host's activity record used by the other stand-ins. */
package com.adventnet.start.opm;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.tools.Server;

public class HostStartup implements ServletContextListener {

	private Server databaseServer = null;

	public void contextInitialized(ServletContextEvent event) {
		try {
			File home = new File(System.getProperty("server.home", "server-home")).getCanonicalFile();
			System.setProperty("server.home", home.getPath());
			com.adventnet.nms.util.PureUtils.rootDir = home.getPath() + File.separator;
			new File(home, "logs").mkdirs();
			runScript("host-schema.sql");
			runScript("agent-schema.sql");
			if (System.getProperty("db.port") != null) {
				databaseServer = Server.createTcpServer("-tcpPort", System.getProperty("db.port")).start();
			}
			File nativeDir = new File(System.getProperty("native.dir", new File(home.getParentFile(), "native").getPath()));
			System.load(new File(nativeDir, System.mapLibraryName("RemAgentInstaller")).getCanonicalPath());
			OpManagerLogger.printLog(1, "Host started with server home " + home);
		} catch (Exception e) {
			throw new IllegalStateException("Host start failed", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			OpManagerLogger.printLog(1, "Host stopping");
			ConnectionPool.getInstance().close();
			if (databaseServer != null) {
				databaseServer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void runScript(String resource) throws Exception {
		try (InputStream in = HostStartup.class.getClassLoader().getResourceAsStream(resource); Statement statement = ConnectionPool.getInstance().getConnection().createStatement()) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	public static void recordActivity(String component, String action, String target, String details) {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO HostActivity (COMPONENT, ACTION, TARGET, DETAILS, TTIME) VALUES (?, ?, ?, ?, ?)")) {
			statement.setString(1, component);
			statement.setString(2, action);
			statement.setString(3, target);
			statement.setString(4, details);
			statement.setLong(5, System.currentTimeMillis());
			statement.executeUpdate();
			OpManagerLogger.printLog(3, "[" + component + "] " + action + " " + target);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to record host activity " + component + " " + action, e);
		}
	}
}
