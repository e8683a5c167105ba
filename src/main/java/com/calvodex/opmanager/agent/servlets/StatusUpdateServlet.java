/*
 * Receives an agent's status report by POST and authenticates it by agentKey and session id. It
 * then stamps the agent's last-contact time in AgentAvailabilityHandler and passes the status to
 * AgentStatusHandler; a status of UNINSTALL also deletes the agent's stored details.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusUpdateServlet extends HttpServlet{

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handle (request, response);
	}

	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String agentKey = request.getParameter("agentKey");
		AgentLogger.printLog(AgentLog.INFO,"Inside StatusUpdateServlet call.. AgentKey:-"+agentKey);
		AgentRequestHandler.incrementReqCount(); // increment Req count in each call.
		String sessionId = AgentUtil.getAgentSessionId(request);
		// Rejects missing values and the OPMAGENT key in any letter case. The session lookup runs
		// last, so it only sees complete, non-OPMAGENT keys.
		if (sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || agentKey.equalsIgnoreCase("OPMAGENT") || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
			AgentUtil.sendUnAuthorizedErrResponse(response);
			return;
		}
		try {
                        // The contact time is recorded before the service name is checked, so
                        // reports for other services still count as agent activity.
                        AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
                        String status = request.getParameter("agentStatus");
			AgentLogger.printLog(AgentLog.DEBUG,"StatusUpdateServlet : Agent status = "+status);
			String serviceName = request.getParameter("serviceName");
			// A missing serviceName is treated as the agent's own service. Reports naming any
			// other service change nothing beyond the contact time.
			if(serviceName==null || serviceName.equalsIgnoreCase("CalvoDex OpManager Agent")){
				AgentStatusHandler.updateAgentStatus(agentKey,status);
				// Details are deleted only after the UNINSTALL status has been stored.
				if(status.equals("UNINSTALL")){//No i18N
					AgentDetailsUtil.deleteAgentDetails(agentKey);
				}
			}
		}
                catch(Exception e){
                    // Any failure, including one caused by a missing agentStatus, is printed and
                    // rethrown as a ServletException with no message or cause.
                    e.printStackTrace();
                    throw new ServletException();
                }
	}
}
