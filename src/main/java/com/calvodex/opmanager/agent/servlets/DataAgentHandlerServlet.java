/*
 * Main entry for agent data POSTs. It sets UTF-16LE on both request and response, authenticates
 * the agent, stores its last-contact time, wakes availability waiters, and hands the request to
 * the AgentRequestHandler singleton. The order in which the session id is looked up depends on
 * whether an action parameter is present.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAgentHandlerServlet extends HttpServlet{

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// The request encoding must be set before the first getParameter call, or the servlet
		// container ignores it.
		req.setCharacterEncoding("UTF-16LE");
		res.setCharacterEncoding("UTF-16LE");
		String agentKey = req.getParameter("agentKey");
		String action = req.getParameter("action");
		String sessionId = null;
		AgentLogger.printLog(AgentLog.INFO," Inside DataAgentHandlerServlet: Agent Key = "+agentKey);
		AgentRequestHandler.incrementReqCount();
		try {
			if(action == null) {
				// Without an action, the session helper is tried first, and the AGENTCOMKEY header
				// is the fallback when it gives null or an empty value.
				sessionId = AgentUtil.getAgentSessionId(req);
				if( sessionId == null || "".equals(sessionId)){
					sessionId = req.getHeader("AGENTCOMKEY");
				}			
			}
			else {
				// With an action, the header is tried first, and the helper is used only when the
				// header is absent; an empty header is kept and fails the check below.
				sessionId = req.getHeader("AGENTCOMKEY");
				if(sessionId == null) {
					sessionId = AgentUtil.getAgentSessionId(req);
				}
			}
			if( sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey) ){
				AgentUtil.sendUnAuthorizedErrResponse(res);
				return ;
			}
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			if( AgentAvailabilityHandler.currentStatus == 1){
				synchronized (AgentAvailabilityHandler.waitForUpdate) {
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
				}
			}
			AgentRequestHandler.getInstance().handleRequest(req, res);
		} catch (Exception ex) {
			ex.printStackTrace();
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
