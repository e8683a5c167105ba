/*
 * Builds absolute paths of agent files under PureUtils.rootDir once, at class load, and a fixed
 * list of their canonical forms. It also holds maps and a flag that are shared across threads.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths of the agent files under the server home, and the agent caches shared by the module.
 */
public class AgentConstants {

	public static String agent_DOWNLOAD = "OpManagerAgent.zip";
	public static final String AGENT_DLD_DIR = PureUtils.rootDir + "agent" + File.separator + "download";
	/**
	 * Computed once from agent_DOWNLOAD during static initialization, so later assignments to
	 * agent_DOWNLOAD do not change this path.
	 */
	public static String agent_DOWNLOAD_PATH = AGENT_DLD_DIR + File.separator + agent_DOWNLOAD;
	public static final String AGENT_MSI_PATH = PureUtils.rootDir + "OpManagerAgent.msi";
	public static final String AGENT_JSON_PATH = AGENT_DLD_DIR + File.separator + "OPMAgentServerInfo.json";
	public static final String AGENT_INSTALLER_PATH = PureUtils.rootDir + "bin" + File.separator + "OPMAgentInstaller.exe";
	public static final String AGENT_INSTALLER_SVC_PATH = PureUtils.rootDir + "bin" + File.separator + "OPMAgentInstallerSvc.exe";
	public static final String AGENT_UPGRADER_PATH = PureUtils.rootDir + "OpManagerAgentUpgrade.exe";
	public static final String AGENT_ZIPDUMP_PATH = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "hugedump";
	/**
	 * Entries are canonical, with ".." segments resolved. The list from Arrays.asList cannot be
	 * resized.
	 */
	public static final List<String> AGENT_WHITELISTED_PATHS = Arrays.asList(canonical(AGENT_DLD_DIR), canonical(PureUtils.rootDir + "agent" + File.separator + "conf"),
			canonical(AGENT_MSI_PATH), canonical(AGENT_INSTALLER_PATH), canonical(AGENT_INSTALLER_SVC_PATH), canonical(AGENT_UPGRADER_PATH));

	/**
	 * ConcurrentHashMap rejects null keys and values with NullPointerException.
	 */
	public static final Map<String, String> agentKeyVsSessionId = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> agentKeyVsVersion = new ConcurrentHashMap<String, String>();
	public static final Map fileMonitorCache = new ConcurrentHashMap();
	/**
	 * Volatile, so a write from one thread is seen by readers on others. It starts false.
	 */
	public static volatile boolean isDynamicIPUpdateAllowed = false;

	/**
	 * Falls back to the absolute path when canonicalization throws, so building the whitelist
	 * cannot fail class initialization.
	 */
	private static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (Exception e) {
			return new File(path).getAbsolutePath();
		}
	}
}
