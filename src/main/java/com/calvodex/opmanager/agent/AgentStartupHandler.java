/*
 * Ties the agent module to the web application's lifecycle. At startup it obtains the singleton
 * handlers and runs the licence check. It then prepares the upgrade handler and the agent download
 * file, and starts the availability, status and discovery loops, each on its own named thread.
 * Files left from a previous run are processed last. At shutdown it stops those handlers and then
 * the request handler. If the request handler cannot be created, startup logs this and goes on
 * without it, which is why shutdown checks it for null.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the agent module when the server starts, and shuts it down when the server stops.
 */
public class AgentStartupHandler implements ServletContextListener {

	/**
	 * Held so that contextDestroyed stops the same instances this listener started.
	 */
	private AgentRequestHandler requestHandler = null;
	private AgentStatusHandler statusHandler = null;
	private AgentDiscoveryHandler discoveryHandler = null;
	private AgentAvailabilityHandler availabilityHandler = null;

	public void contextInitialized(ServletContextEvent event) {
		try {
			requestHandler = AgentRequestHandler.getInstance();
		}
		catch (Exception e) {
			AgentLogger.printErr(AgentLog.CRITICAL, "[AgentStartupHandler] :: Unable to initialize the AgentRequestHandler", e);
		}
		AgentUtil.checkLicenseForAgents();
		AgentUpgradeHandler.getInstance();
		AgentMsiHandler.getInstance().createAgentDownloadFile();
		availabilityHandler = AgentAvailabilityHandler.getInstance();
		new ITOMThread(availabilityHandler, "AgentAvailabilityHandler").start();
		statusHandler = AgentStatusHandler.getInstance();
		new ITOMThread(statusHandler, "AgentStatusHandler").start();
		discoveryHandler = AgentDiscoveryHandler.getInstance();
		new ITOMThread(discoveryHandler, "AgentDiscoveryHandler").start();
		// Received files that were not processed are picked up here; DataUploadTest relies on this
		// by dropping a zip into the received folder while the server is stopped.
		AgentDataProcessor.getInstance().processLeftOverFiles();
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Agent module started");
	}

	public void contextDestroyed(ServletContextEvent event) {
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentStatusHandler");
		statusHandler.shutDown();
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentDiscoveryHandler");
		discoveryHandler.shutdown();
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentAvailabilityHandler");
		// shutdown wakes the availability thread's one-minute wait, so that loop can end right
		// away.
		availabilityHandler.shutdown();
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentDataProcessor");
		AgentDataProcessor.getInstance().shutdown();
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentUpgradeHandler");
		AgentUpgradeHandler.getInstance().shutDown();
		if (requestHandler != null) {
			AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Shutting down AgentRequestHandler");
			requestHandler.shutDown();
		}
		AgentLogger.printLog(AgentLog.CRITICAL, "[AgentStartupHandler] :: Agent module stopped");
	}
}
