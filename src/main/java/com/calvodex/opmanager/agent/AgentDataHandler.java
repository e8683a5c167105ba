/*
 * Receives agent uploads over HTTP. persistData stamps the agent's last-contact time, can return
 * an encrypted zip key and upgrade headers, and streams the request body into a file under the
 * agent data folders. Uploads meant for processing land in the received folder and are queued
 * through AgentDetailsUtil, while troubleshooting dumps go to the files folder and stay there. A
 * single lazily built instance reads the upgrade version once, and every status header reports
 * that value.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentDataHandler {

	/**
	 * The field is static but the private constructor fills it, so it stays empty until
	 * getInstance has run once.
	 */
	private static String version = "";

	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");

	private static AgentDataHandler agentDataHandler = null;

	private AgentDataHandler() {
		version = AgentDetailsUtil.getUpgradeVersion();
		AgentLogger.printLog(AgentLog.INFO, "[AgentDataHandler.java]::executing the static method in AgentDataHandler......................." + version);
	}

	/**
	 * Synchronized so that concurrent first requests build one instance and read the upgrade
	 * version only once.
	 */
	public static synchronized AgentDataHandler getInstance() {
		if (agentDataHandler == null) {
			agentDataHandler = new AgentDataHandler();
		}
		return agentDataHandler;
	}

	public void persistData(boolean needToProcessData, String agentKey, String fileName, HttpServletRequest request, HttpServletResponse response) {

		ServletInputStream stream = null;
		FileOutputStream fout = null;
		String filepath = null;
		try {
			// The contact time is recorded first, so a request that later fails or is skipped
			// still counts as agent contact.
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			// Threads blocked on waitForUpdate are woken only when the availability handler
			// reports status 1; in other states they keep waiting.
			if (AgentAvailabilityHandler.currentStatus == 1) {
				synchronized (AgentAvailabilityHandler.waitForUpdate) {
					AgentAvailabilityHandler.waitForUpdate.notifyAll();
				}
			}
			if (needToProcessData) {
				String action = request.getParameter("action");
				// FileID is sent only when the agent asks for it and a non-empty key is cached for
				// that agent key. A missing key or a failed encryption is logged, and the upload
				// still goes ahead.
				if (action != null && action.equals("FileID")) {
					Object cachedPassword = ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
					String zipPassword = cachedPassword != null ? cachedPassword.toString() : null;
					if (zipPassword == null || zipPassword.equals("")) {
						AgentLogger.printLog(AgentLog.CRITICAL, "[ AgentDataHandler ] :: Zip key is not present in cache for agent " + agentKey);
					}
					else {
						try {
							response.setHeader("FileID", AgentUtil.pocoDoubleEncryption(zipPassword));
						}
						catch (Exception e) {
							AgentLogger.printErr(AgentLog.CRITICAL, "[ AgentDataHandler ] :: Failed to get the encrypted data-zip key for agent " + agentKey, e);
						}
					}
				}
				AgentLogger.printLog(AgentLog.DEBUG, "Check for AgentUpgrade for Agent: " + agentKey);
				boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
				// When an upgrade is due, the agentKey and AGENT_UPGRADE headers go out on the
				// same response that acknowledges the upload.
				if (initiateUpgrade) {
					agentUpgradeLogger.log("[ AgentDataHandler ] :: Upgrade Initiated for the Agent: " + agentKey + " Version :" + version, AgentLog.CRITICAL);
					writeStatusInResponse(response, agentKey, version);
				}
				filepath = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "received";
			}
			else {
				/** SIF file dump for troubleshooting **/
				filepath = PureUtils.rootDir + File.separator + "agent" + File.separator + "data"+ File.separator+ "files";
				AgentLogger.printLog(AgentLog.DEBUG, "[ TroubleShooter ] Going to dump the SIF File "+ fileName +" for Agent " + agentKey +" Under "+filepath);
			}
			// With no file name, or in the Standard and Lite editions, the method stops here after
			// the heartbeat and headers, so nothing is written or queued.
			if ((fileName == null || fileName.equals("")) || NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
				return;
			}
			else {
				File outputDir = new File(filepath);
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}
				String zipfile = filepath + File.separator + fileName;

				// Reject file names that resolve outside the target data folder
				String zipFileCanonicalName = new File(zipfile).getCanonicalPath();
				// Canonical forms are compared with a trailing separator. For example, "../x.zip"
				// resolves to the data folder, which lacks the "received" prefix plus separator,
				// so it is rejected. A name that resolves to the folder itself is rejected the
				// same way.
				if (!zipFileCanonicalName.startsWith(outputDir.getCanonicalPath() + File.separator)) {
					AgentLogger.printLog(AgentLog.CRITICAL, "File Operation Skipped, since filepath is invalid/out of scope");
					return;
				}

				stream = request.getInputStream();
				fout = new FileOutputStream(zipfile);
				byte bytes[] = new byte[10000];
				int i;
				// Copies the body in 10000-byte chunks until end of stream; an existing file with
				// the same name is overwritten.
				while ((i = stream.read(bytes)) != -1) {
					fout.write(bytes, 0, i);
				}
				fout.flush();
				fout.close();
				stream.close();
				// Troubleshooting dumps are only stored. Only processing uploads are queued, and
				// they are queued by canonical path.
				if (needToProcessData) {
					AgentDetailsUtil.getInstance().addZipFilesInThreadQueue(zipFileCanonicalName, false);
				}
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure above answers 500, and the finally block still closes whichever streams
			// were opened.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sets the same agentKey and AGENT_UPGRADE headers as an upgrade trigger, without checking
	 * whether an upgrade is due.
	 */
	public void flushResponse(HttpServletResponse response, String agentKey) {

		writeStatusInResponse(response, agentKey, version);
	}

	private void writeStatusInResponse(HttpServletResponse response, String agentKey, String upgrade) {

		response.setHeader("agentKey", agentKey);
		response.setHeader("AGENT_UPGRADE", upgrade);
	}
}
