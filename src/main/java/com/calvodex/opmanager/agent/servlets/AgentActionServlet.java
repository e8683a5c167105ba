/*
 * Handles agent POSTs that report file-monitoring results. It checks the agent's session id
 * against its key, stores the agent's last-contact time, and wakes threads waiting on the
 * availability handler. Only the "triggerFileMonitoringAlert" operation does more. That path
 * resolves the agent's device and skips unsupported editions, suppressed devices, and devices in
 * status 7 or state 2. It then builds an Event from request parameters and two table lookups, adds
 * it through EventAPI, updates the monitor's status, and replies SUCCESS or FAILED.
 * customizeMessage fills a configured message template for non-sentinel results.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentActionServlet extends HttpServlet {
    /**
     * Shared by all requests; only customizeMessage uses it, for placeholder replacement.
     */
    private static OpmDataUtil graphUtil = OpmDataUtil.getInstance();
	
	 public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	       handle(request, response);
	    }
	 
	 public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		 String agentKey = request.getParameter("agentKey");
		 AgentLogger.printLog(AgentLog.INFO, "Inside AgentActionServlet call.. AgentKey:-"+agentKey);
		 // Counted before authentication, so rejected requests are counted too.
		 AgentRequestHandler.incrementReqCount();
		 String sessionId = AgentUtil.getAgentSessionId(request);
		 // A missing or blank session id or agent key, or a pair that does not match, gets an
		 // unauthorized reply before any state changes.
		 if( sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey) || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey) ){
			 AgentUtil.sendUnAuthorizedErrResponse(response);
			 return ;
		 }
		 PrintWriter out=null;
		 ResultSet rs = null;
		 ResultSet rsfile = null;
		 try
		 { 
			 // Last-contact time is stored as epoch milliseconds in text form.
			 AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
			 if( AgentAvailabilityHandler.currentStatus == 1){
				 // notifyAll must be called while holding the monitor of waitForUpdate, or it
				 // throws IllegalMonitorStateException.
				 synchronized (AgentAvailabilityHandler.waitForUpdate) {
					 AgentAvailabilityHandler.waitForUpdate.notifyAll();
				 }
			 }
			 String operation = request.getParameter("operation");
             // Any other operation, or none, falls through and the response gets no body.
             if (operation != null && operation.equals("triggerFileMonitoringAlert")) {				
				 try {				     
					 String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
					 // With no device mapped to the agent, the method returns without writing a
					 // reply.
					 if( deviceName == null || deviceName.equals("")){
						 AgentLogger.printLog(AgentLog.DEBUG,"[AgentActionServlet:-] Agent-Device Mapping problem, Unbale to deviceMoName for AgentKey:"+agentKey);
						 return;
					 }
					 OpManagerObject mObj = APIUtil.getInstance().getMO(deviceName);
					 // Lite edition and agent-monitored devices on Standard edition don't support file monitoring alerts
					 if( NmsUtil.isOPMLiteEdition || (NmsUtil.isOPMStandardEdition && mObj != null && mObj.getAgentType() != null && mObj.getAgentType().equals("MON-AGENT"))){
					     AgentLogger.printLog(AgentLog.DEBUG,"[AgentActionServlet:-] Log File Monitoring is not supported for LiteEdition and Standard Edition (Agent Monitoring devices) deviceName:"+deviceName);
					     return;
					 }
				     	
				     boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName,"Devices");
					 
				     // A missing managed object ends the request, because the later code
				     // dereferences mObj for category and name.
				     if( mObj != null ){
                         int statusOfmObj = mObj.getStatus();
                         int stateOfmObj = mObj.getState();
                         if( statusOfmObj == 7 || isAlarmSuppressed || stateOfmObj == 2 ){
                             return;
                         }
					 }else
						 return;
					   
					 
					 String monitorId = request.getParameter("monitorId");
					 String messFromAgent = request.getParameter("message");
					 EventAPI eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
					 Properties eventProps = new Properties();
				     // The agent message "-2" selects the UP alarm code and anything else selects
				     // DOWN, so monitorId 42 with message "-2" yields
				     // "FileMonitor_FileContains_UP_42".
				     if( messFromAgent != null && messFromAgent.equals("-2"))
				     	  eventProps.put("ALARMCODE","FileMonitor_FileContains_UP_" + request.getParameter("monitorId"));
					 else
					 	  eventProps.put("ALARMCODE","FileMonitor_FileContains_DOWN_" + request.getParameter("monitorId"));
					 	  
					 eventProps.put("EVENTTYPE", "FileMonitor Alarm");
					 Event evt = new Event();

					 evt.setCategory(mObj.getCategory());
					 evt.setEntity("FileMonitor_FileContains_" + request.getParameter("monitorId"));
					 
				     // Severity is fixed at 5 for "-2". Otherwise alarmSeverity is parsed, and a
				     // missing or non-numeric value throws; the catch below turns that into a
				     // FAILED reply.
				     if( messFromAgent != null && messFromAgent.equals("-2"))
					 	  evt.setSeverity(5);
					 else
					 	  evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
                      
					 evt.setSource(mObj.getName());
					 evt.setProperties(eventProps);
					 // Long.parseLong turns a missing or non-numeric monitorId into a
					 // NumberFormatException before the query runs, which also ends in FAILED.
					 String queryforFileAssId= "select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID="+Long.parseLong(monitorId);
					 
					 rs = NmsUtil.relapi.query(queryforFileAssId);
					 String stringValue = null;
					 String message = null;
					 String thresholdvalue = null;
					 // Only the first matching row is read; with no row, all three values stay
					 // null.
					 if(rs.next()){
					 stringValue=rs.getString("STRINGVALUE");
                     message=rs.getString("MESSAGE");
                     thresholdvalue=rs.getString("FAILURETHRESHOLD");  
					 }
					 // Starts as the configured string in single quotes, for example 'ERROR'. The
					 // agent's sentinel messages -1, -2 and -6 replace it.
					 String currVal = "'"+stringValue+"'";
					 AgentLogger.printLog(AgentLog.INFO,"Inside AgentActionServlet: "+"messFromAgent: = "+ messFromAgent);
					 if(messFromAgent != null && messFromAgent.equals("-1")){
							currVal = "-1"; }
					 else if( messFromAgent != null && messFromAgent.equals("-2")){
						currVal = "-2";  }
					 else if( messFromAgent != null && messFromAgent.equals("-6")){
							currVal = "-6";  }
					 
					 String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid="+Long.parseLong(monitorId);
					 
					 rsfile = NmsUtil.relapi.query(queryforFileName);  
					 
					 String monitorName = null;
					 String filePath = null;
					 if(rsfile.next()){
						 
						 monitorName=rsfile.getString("monitorName");
						 filePath =rsfile.getString("filepath");
					 }
					 String eventMessage = null;
					 // Each sentinel selects a localized template, with filePath as argument {0}
					 // and monitorName as {1}.
					 if(currVal.equals("-1")){
						 eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"), filePath, monitorName);
					 }  
					 else if(currVal.equals("-2")){
						 eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"), filePath, monitorName);
					 }
					 else if(currVal.equals("-6")){
						 eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"), filePath, monitorName);
					 }
					 else if( APIUtil.getInstance().isNumber(messFromAgent)){
						 eventMessage = customizeMessage(message, monitorName ,currVal, thresholdvalue, "", messFromAgent);
					 }
					 else {
						 eventMessage = customizeMessage(message, monitorName ,currVal, thresholdvalue, "", "-1"); 
					 }
					 evt.setText("" + eventMessage);
					 evt.setTime(System.currentTimeMillis());
		
					 eApi.addEvent(evt);
					 // The stored status follows the event severity: 5 for "-2", otherwise the
					 // parsed alarmSeverity.
					 if( currVal.equals("-2") ){
							 FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", 5, 1, 0);
					 }else{
						 FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", Integer.parseInt(request.getParameter("alarmSeverity")), 1 , 0);
					 }

					 try
					 {
						 out =response.getWriter();
						 out.println("SUCCESS");
					 }
					 catch(Exception e1)
					 {
						 e1.printStackTrace();
						 throw new ServletException();
					 }
					 finally
					 {
						 // Both result sets are set by this point, since their queries ran before
						 // the writer was opened.
						 out.flush();
						 out.close();
						 rs.close();
						 rsfile.close();
					 }
					 return;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						out =response.getWriter();
						out.println("FAILED");
					} catch (Exception e1) {
						e1.printStackTrace();
						throw new ServletException();
					}
					finally
					{
						 out.flush();
						 out.close();
						 // Closed only if set, because the failure may have come before either
						 // query ran.
						 if( rs != null )
							 rs.close();
						 if( rsfile != null )
							 rsfile.close();
				    }
					return;
				}
			  }
		}catch(Exception e)
		{
			// Failures outside the alert path, including failures to write the FAILED reply,
			// surface as a ServletException with no cause.
			e.printStackTrace();
			throw new ServletException();	
		}
	}
	
	 /**
	  * Replaces six $-prefixed tokens in order, with each pattern's $ escaped. $MODIFIEDTIME
	  * receives the threshold value, and handle always passes "" for units. handle never passes a
	  * null currVal, because it always builds a quoted string or a sentinel, so the null return is
	  * not reached from there.
	  */
	 private String customizeMessage(String message, String monitorName, String currVal, String threshVal, String units, String count) {
	        if (currVal != null) {
	            String text = graphUtil.findAndReplaceAll(message, "\\$MONITOR", monitorName);
	            text = graphUtil.findAndReplaceAll(text, "\\$CURRENTVALUE", currVal);
	            text = graphUtil.findAndReplaceAll(text, "\\$STRINGCOUNT", count);
	            text = graphUtil.findAndReplaceAll(text, "\\$THRESHOLDVALUE", threshVal);
	            text = graphUtil.findAndReplaceAll(text, "\\$UNITS", units);
	            text = graphUtil.findAndReplaceAll(text, "\\$MODIFIEDTIME", threshVal);
	            return text;
	        }
	        return null;
	    }
	 
}
