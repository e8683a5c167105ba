/*
 * Moves agent contact times from the shared static map into the database on a dedicated thread.
 * Each pass writes only the times that differ from the last value this instance wrote. A pass that
 * writes something is followed by a five-second sleep. An empty pass is followed by a wait of up
 * to a minute on the shared lock. shutdown clears the loop flag and wakes that wait, so the thread
 * leaves its loop without sitting out the minute.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last contact time of each agent: the servlets put it in agentVsTimeMap, and this thread persists it into
 * AgentObject.LASTUPDATEDTIME. When there is nothing to persist it waits on waitForUpdate with currentStatus 1, until
 * an agent call wakes it.
 */
public class AgentAvailabilityHandler implements Runnable {

	public static final ConcurrentHashMap<String, String> agentVsTimeMap = new ConcurrentHashMap<String, String>();
	public static volatile int currentStatus = 0;
	public static final Object waitForUpdate = new Object();

	private static AgentAvailabilityHandler handler = null;
	private static volatile boolean isRunnable = true;
	private final Map<String, String> persistedTimes = new HashMap<String, String>();

	public static synchronized AgentAvailabilityHandler getInstance() {
		if (handler == null) {
			handler = new AgentAvailabilityHandler();
		}
		return handler;
	}

	public void run() {
		// Reset on each start, so a handler that is run again after shutdown keeps looping.
		isRunnable = true;
		AgentLogger.printLog(AgentLog.INFO, "AgentAvailabilityHandler started");
		while (isRunnable) {
			try {
				if (persistContactTimes() == 0) {
					synchronized (waitForUpdate) {
						currentStatus = 1;
						// The timeout makes the loop rescan the map every minute even when no
						// caller notifies.
						waitForUpdate.wait(60 * 1000L);
						currentStatus = 0;
					}
				}
				else {
					Thread.sleep(5 * 1000L);
				}
			}
			catch (Exception e) {
				// Any failure, including an interrupt of the wait, is logged and retried after
				// five seconds; only isRunnable ends the loop.
				AgentLogger.printErr(AgentLog.CRITICAL, "AgentAvailabilityHandler : Error while persisting the agent contact times", e);
				try {
					Thread.sleep(5 * 1000L);
				}
				catch (InterruptedException ie) {
				}
			}
		}
	}

	private int persistContactTimes() throws Exception {
		int updated = 0;
		for (Map.Entry<String, String> entry : agentVsTimeMap.entrySet()) {
			String agentKey = entry.getKey();
			// Non-numeric keys are skipped and stay in the map unwritten, so uid-host is ignored
			// while 42 is written unless its time equals the one already persisted. A value that
			// is not a number throws at Long.valueOf and ends the pass in run's catch.
			if (!agentKey.matches("^[\\d]+$") || entry.getValue().equals(persistedTimes.get(agentKey))) {
				continue;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("AgentObject");
			updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), Long.valueOf(agentKey), 0));
			updateQuery.setUpdateColumn("LASTUPDATEDTIME", Long.valueOf(entry.getValue()));
			DataAccess.update(updateQuery);
			// Recorded only after the update returns, so a failed write is tried again on the next
			// pass.
			persistedTimes.put(agentKey, entry.getValue());
			updated++;
		}
		if (updated > 0) {
			AgentLogger.printLog(AgentLog.DEBUG, "AgentAvailabilityHandler : Persisted the contact time of " + updated + " agent(s)");
		}
		return updated;
	}

	public void shutdown() {
		AgentLogger.printLog(AgentLog.INFO, "AgentAvailabilityHandler shutdown Called ::");
		isRunnable = false;
		synchronized (waitForUpdate) {
			waitForUpdate.notifyAll();
		}
		// A later getInstance builds a new handler whose empty persistedTimes makes it write every
		// time again.
		handler = null;
	}
}
