/*
 * Serves two agent exchanges. A GET lets an authenticated agent ask whether an upgrade is due; if
 * it is, AgentDataHandler writes the response, and otherwise nothing is written. A POST carries
 * uploaded data. When FILENAME is present, the name must pass isRelativeZipName and the session id
 * comes from the AGENTCOMKEY header. When FILENAME is absent, the session id comes from the
 * session helper. An authenticated upload is passed to AgentDataHandler.persistData with the file
 * name, which may be null.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentDataHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCollector extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Counted before authentication, so rejected requests are counted too.
		AgentRequestHandler.incrementReqCount();
		String agentKey = request.getParameter("AGENTKEY");
		String sessionId = AgentUtil.getAgentSessionId(request);
		if( sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey) ){
			AgentUtil.sendUnAuthorizedErrResponse(response);
			return ;
		}
		AgentLogger.printLog(AgentLog.DEBUG,"Check for AgentUpgrade for Agent: "+agentKey);
		// Only a true result produces a response body; a false result returns with no body.
		boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
		if( initiateUpgrade ){
			AgentDataHandler.getInstance().flushResponse(response, agentKey);
		}
		return ;
	}
	
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
       handle(request, response);
    }
    
    public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	  String fileName = request.getParameter("FILENAME");
    	  String agentKey = request.getParameter("AGENTKEY");
    	  String sessionId = null;
    	  AgentLogger.printLog(AgentLog.INFO, "Inside FileCollector call.. AgentKey:-"+agentKey);
    	  AgentRequestHandler.incrementReqCount();
   		  if( fileName == null){
    		  // Without FILENAME, only the session helper is used, with no header fallback.
    		  sessionId = AgentUtil.getAgentSessionId(request);
    	  }else {
  			// Reject path traversal and anything other than a zip file
  			if( !isRelativeZipName(fileName) ){
  				response.sendError(HttpServletResponse.SC_FORBIDDEN,"FILENAME is not a valid one");
  	    		return ;
  			}
    		  // With FILENAME, only the header is used; if it is missing, the check below rejects
    		  // the request as unauthorized.
    		  sessionId = request.getHeader("AGENTCOMKEY"); 
    	  }
  		  if( sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey) ){
    		  AgentUtil.sendUnAuthorizedErrResponse(response);
    		  return ;
    	  }
    	  AgentDataHandler.getInstance().persistData(Boolean.TRUE, agentKey, fileName, request, response );
    } 

    /**
     * Accepts only names that end in ".zip" (case-sensitive) and contain no NUL or colon. A name
     * is also refused if it starts with a slash or backslash, if the platform treats it as
     * absolute, or if any segment, split on either slash, trims to two or more dots. For example,
     * "logs/../a.zip" splits into "logs", ".." and "a.zip" and is rejected, while "logs/a.zip"
     * passes.
     */
    private static boolean isRelativeZipName(String fileName) {
    	if( !fileName.endsWith(".zip") || fileName.indexOf('\0') != -1 || fileName.indexOf(':') != -1 ){
    		return false;
    	}
    	if( fileName.startsWith("/") || fileName.startsWith("\\") || new File(fileName).isAbsolute() ){
    		return false;
    	}
    	for( String part : fileName.split("[/\\\\]") ){
    		if( part.trim().matches("\\.{2,}") ){
    			return false;
    		}
    	}
    	return true;
    }
}
