/* Stand-in for the host's central utility: edition flags, messages, server parameters, API lookup and web server details. */
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Properties;

public class NmsUtil {

	public static boolean isCentral = false;
	public static boolean isMSPCentral = false;
	public static boolean isMSPProbe = false;
	public static boolean isProbe = false;
	public static boolean isOPMLiteEdition = false;
	public static boolean isOPMStandardEdition = false;
	public static String localHostName = hostName();
	public static String localhostDeviceName = localHostName;
	public static RelationalAPI relapi = RelationalAPI.getInstance();

	private static Properties messages = null;

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	// Text of a message key from the message files on the class path (the module ships AgentMessages.properties)
	public static synchronized String GetString(String key) {
		if (messages == null) {
			messages = new Properties();
			try (InputStream in = NmsUtil.class.getClassLoader().getResourceAsStream("AgentMessages.properties")) {
				if (in != null) {
					messages.load(in);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return messages.getProperty(key, key);
	}

	// Host parameters: "NAME VALUE" lines of <home>/conf/serverparameters.conf, read at every call
	public static String getParameter(String name) {
		Properties params = new Properties();
		File file = new File(PureUtils.rootDir + "conf" + File.separator + "serverparameters.conf");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				params.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String value = params.getProperty(name);
		return value == null ? null : value.trim();
	}

	public static Object getAPI(String apiName) {
		if ("TopoAPI".equals(apiName)) {
			return TopoAPI.getInstance();
		}
		if ("PollAPI".equals(apiName)) {
			return PollAPI.getInstance();
		}
		if ("EventAPI".equals(apiName)) {
			return EventAPI.getInstance();
		}
		if ("AlertAPI".equals(apiName)) {
			return AlertAPI.getInstance();
		}
		return null;
	}

	// The web server's ports come from the server xml: HTTPS when an https connector is configured
	public static String getProtocolName() {
		return webServerPorts().containsKey("HTTPS_PORT") ? "https" : "http";
	}

	public static String getWebServerPort() {
		HashMap ports = webServerPorts();
		return (String) (ports.containsKey("HTTPS_PORT") ? ports.get("HTTPS_PORT") : ports.get("HTTP_PORT"));
	}

	private static HashMap webServerPorts() {
		PortCheckerUtil portChecker = new PortCheckerUtil();
		portChecker.parseXml(FileConstants.SERVER_XML);
		return portChecker.getWebServerPort();
	}
}
