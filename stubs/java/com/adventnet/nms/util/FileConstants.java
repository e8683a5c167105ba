/* Stand-in for the host's file path constants: files of the server home that the module reads. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

	private static final String CONF_DIR = PureUtils.rootDir + "conf" + File.separator;
	public static final String AGENTVERSION_PROPERTIES = CONF_DIR + "AgentVersion.properties";
	public static final String AGENT_SETTINGS_CONF = CONF_DIR + "AgentSettings.conf";
	public static final String SYSTEM_PROPERTIES = CONF_DIR + "system_properties.conf";
	public static final String SERVER_XML = CONF_DIR + "server.xml";
	public static final String ARCHIVER_DIR = PureUtils.rootDir + "temp" + File.separator + "archiver";
}
