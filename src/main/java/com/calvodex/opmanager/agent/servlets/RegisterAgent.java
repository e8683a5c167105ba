/*
 * Handles agent registration over HTTP. Each request is counted, checked for a session id and
 * agent key, and answered with a Properties reply written by AgentUtil.flushResponse, holding
 * STATUS, ERROR_CODE, INITIATE_AGENT_UPGRADE, AGENT_KEY and TIMEDIFF. GET only decides whether an
 * authenticated agent may start an upgrade. POST compares the agent's reported version with the
 * server version cached in a static field by init: on a match it registers the agent through
 * RegisterAgentImpl.doRegister and returns the assigned key and session id, and on a mismatch it
 * takes the same upgrade path as GET. Both methods first call RegisterAgentImpl.checkAgentUpgrade
 * and reply TERMINATE_AGENT when it returns "failure".
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAgent extends HttpServlet
{

    /**
     * Upgrade decisions are logged at CRITICAL level through the AGENTUPGRADE log user, apart from
     * the general AgentLogger output.
     */
    private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
    /**
     * Server upgrade version, static so it is shared by all instances. Until init sets it, or if
     * it is empty, POST takes neither the register branch nor the upgrade branch, and the reply
     * carries only AGENT_KEY and TIMEDIFF.
     */
    private static String version = "";

    @Override
    public void init()
    {
        // Read once when the servlet is initialised, so a later change to the upgrade version is
        // seen only after init runs again.
        version = AgentDetailsUtil.getUpgradeVersion();
        agentUpgradeLogger.log("[ RegisterAgent ] :: version: "+version, AgentLog.CRITICAL);
    }

    @Override
    public void doGet( HttpServletRequest req, HttpServletResponse response ) throws IOException, ServletException
    {
        // The count also covers requests that fail the validation below.
        AgentRequestHandler.incrementReqCount(); // increment Req count in each call.
        String timeDiff = "0";
        Properties agentProps = new Properties();
        Properties resProps = new Properties();
        String agentKey = req.getParameter( "monagentKey" );
        String agentVersion = req.getParameter( "agentVersion" );
        String sessionId = AgentUtil.getAgentSessionId( req );

        // agentVersion, monagentKey and the session id must all be non-empty, and the session
        // check runs last so it only sees complete requests. Unlike POST, GET gives the OPMAGENT
        // key no special handling.
        if( agentVersion != null && !"".equals( agentVersion ) && agentKey != null && !"".equals( agentKey ) && sessionId != null && !"".equals( sessionId ) && AgentUtil.checkIfSessionIdExists( sessionId, agentKey ) )
        {
            // The value computed from the agent-supplied timeStamp is not used here; it is only
            // echoed back as TIMEDIFF.
            timeDiff = AgentUtil.getInstance().calculateTimeDiff( req.getParameter( "timeStamp" ) );
            agentProps = AgentUtil.getInstance().getRequestParameters( req );
            // A result of exactly "failure" stops the agent with TERMINATE_AGENT. Any other result
            // moves on to the upgrade slot check.
            String upgradeResult = RegisterAgentImpl.getInstance().checkAgentUpgrade( agentProps );
            if(upgradeResult.equals("failure"))
            {
                resProps.setProperty( "STATUS", "failure" );
                resProps.setProperty( "ERROR_CODE", "TERMINATE_AGENT" );
                resProps.setProperty( "INITIATE_AGENT_UPGRADE", "FALSE" );
            }
            else
            {
                AgentUpgradeHandler.getInstance();
                // The agent's key is removed from tempVec before checkForUpgrade decides on this
                // agent. A false answer is logged as the vector being full and reported as RETRY.
                AgentUpgradeHandler.tempVec.remove( agentProps.getProperty( "monagentKey" ) );
                boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade( agentKey );
                if( initiateUpgrade )
                {
                    agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Initiated for the Agent: "+agentKey, AgentLog.CRITICAL);
                    resProps.setProperty( "STATUS", "success" );
                    resProps.setProperty( "ERROR_CODE", "0" );
                    resProps.setProperty( "INITIATE_AGENT_UPGRADE", "TRUE" );
                }
                else
                {
                    agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : "+agentKey, AgentLog.CRITICAL);
                    resProps.setProperty( "STATUS", "failure" );
                    resProps.setProperty( "ERROR_CODE", "RETRY" );
                    resProps.setProperty( "INITIATE_AGENT_UPGRADE", "FALSE" );
                }
            }
            // AGENT_KEY and TIMEDIFF are added on both branches, including TERMINATE_AGENT.
            resProps.setProperty( "AGENT_KEY", agentKey );
            resProps.setProperty( "TIMEDIFF", timeDiff );
            AgentUtil.getInstance().flushResponse( response, resProps );
        }
        else
        {
            // A missing parameter or an unknown session gets the unauthorized reply, and no
            // upgrade check runs.
            AgentUtil.sendUnAuthorizedErrResponse( response );
        }
    }

    @Override
    public void doPost(HttpServletRequest req,HttpServletResponse response ) throws IOException, ServletException
    {
        String agentKey = req.getParameter("monagentKey");
        AgentLogger.printLog(AgentLog.DEBUG,"Inside RegisterAgent Call..AgentKey:-"+agentKey);
        AgentRequestHandler.incrementReqCount(); // increment Req count in each call.
        // Computed before authentication, so the same value is used both for TIMEDIFF and for the
        // timeDiff property passed to doRegister.
        String timeDiff = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
        String sessionId = AgentUtil.getAgentSessionId(req);
        if (sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey)) {
            // The literal key OPMAGENT is checked against the plugin framework's AGENT
            // communication key rather than a stored session. Every other key must match a stored
            // session through checkIfSessionIdExists.
            if(agentKey.equals( "OPMAGENT" ))
            {
                if(!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT" ).equals(sessionId ))
                {
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            }
            else {
                if(!AgentUtil.checkIfSessionIdExists(sessionId, agentKey))
                {
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            }
            Properties agentProps = AgentUtil.getInstance().getRequestParameters(req);
            Properties resProps = new Properties();
            try {
                // Records use of the AgentMonitoring feature on each authenticated POST. An
                // exception here, or anywhere in this try block, ends in a RETRY reply.
                APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
                // A missing agentVersion becomes "", which cannot equal a non-empty server
                // version, so such an agent goes down the upgrade branch.
                String agentVersion = agentProps.getProperty("agentVersion", "");
                String upgradeResult = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
                if (upgradeResult.equals("failure")) {
                    resProps.setProperty("STATUS", "failure");
                    resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                    resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                } else {
                    // For OPMAGENT the last-contact map is keyed by the agentUniqueID parameter;
                    // otherwise it is keyed by the agent key. The value is the current time in
                    // milliseconds, stored as a string.
                    String agentId = agentKey.equals( "OPMAGENT" )?agentProps.getProperty( "agentUniqueID" ):agentKey;
                    AgentAvailabilityHandler.agentVsTimeMap.put(agentId, String.valueOf(System.currentTimeMillis()));
                    // The comparison ignores case, so "A1" on the server matches "a1" from the
                    // agent and leads to registration.
                    if (version != null && !version.equals("") && version.equalsIgnoreCase(agentVersion)) {
                        // The client address and time difference are added to the request
                        // parameters so that doRegister receives them together.
                        agentProps.put("CLIENTADDRESS", req.getRemoteAddr());
                        agentProps.setProperty("timeDiff", timeDiff);
                        Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps);
                        // From here on, the reply's AGENT_KEY is the key returned by doRegister,
                        // not the one the agent sent.
                        agentKey = agentDetails.getProperty("agentKey");
                        try {
                            // If encryption throws, sessionId keeps the value the request arrived
                            // with.
                            sessionId = AgentRemInstaller.getInstance().pocoEncryptString(agentDetails.getProperty("sessionID", ""));
                        }catch(Exception jniEx) {
                            AgentLogger.printErr(AgentLog.DEBUG,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
                        }
                        // When doRegister flags a virtual host, the agent is told TERMINATE_AGENT
                        // even though registration has already run.
                        if(agentDetails.getProperty("isVirtualHost")!=null && agentDetails.getProperty("isVirtualHost").equals("true")){
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        }
                                                else if (agentKey.equals("OPMAGENT") || agentKey.equals("")) {
                           resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "RETRY");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        }
                        else {
                            resProps.setProperty("STATUS", "success");
                            resProps.setProperty("ERROR_CODE", "0");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                            // A fixed checksum string sent with every successful registration.
                            resProps.setProperty("FILEOPM_CHECKSUM","68f0aca1b618c1e24799fa56342752abdc03011994d8ecd99e043a1caef04be71ce6b357023f5e66a97ccf79c42df8c17fbd996f2673feacd7557f964a4733d2c3383b5049ee2630cc015b952c7faa2b");
                            // zipPassword is passed to the agent under the name FileID, then
                            // removed from agentDetails.
                            if(agentDetails.containsKey("zipPassword")) {
                                resProps.setProperty("FileID", agentDetails.getProperty("zipPassword"));
                                agentDetails.remove("zipPassword");
                            }
                            // AGENT_SESSIONID is sent only when doRegister produced a sessionID.
                            // It carries the pocoEncryptString output, not the raw value.
                            if(agentDetails.containsKey("sessionID")) {
                                resProps.setProperty("AGENT_SESSIONID", sessionId);
                            }
                        }
                    } else if (version != null && !version.equals("") && !version.equalsIgnoreCase(agentVersion)) {
                        // On a version mismatch, AGENT_KEY is taken from the monagentKey
                        // parameter, or "" if that is absent.
                        agentKey = agentProps.getProperty("monagentKey", "");
                        AgentUpgradeHandler.getInstance();
                        AgentUpgradeHandler.tempVec.remove(agentProps.getProperty("monagentKey"));
                        boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
                        if (initiateUpgrade) {
                            agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Initiated for the Agent: " + agentKey, AgentLog.CRITICAL);
                            resProps.setProperty("STATUS", "success");
                            resProps.setProperty("ERROR_CODE", "0");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");
                        } else {
                            agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : " + agentKey, AgentLog.CRITICAL);
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "RETRY");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        }
                    }
                }
            } catch (Exception e) {
                // STATUS, ERROR_CODE and INITIATE_AGENT_UPGRADE are overwritten here. Keys set
                // before the exception, such as FILEOPM_CHECKSUM, stay in the reply.
                resProps.setProperty("STATUS", "failure");
                resProps.setProperty("ERROR_CODE", "RETRY");
                resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                e.printStackTrace();
            }
            resProps.setProperty("AGENT_KEY", agentKey);
            resProps.setProperty("TIMEDIFF", timeDiff);
            AgentUtil.getInstance().flushResponse(response, resProps);
        } else {
            // A missing key or session id is answered only with these headers, with no body and no
            // unauthorized reply, unlike GET.
            response.setHeader("STATUS", "failure");
            response.setHeader("errorCode", "Parameters are Invalid");
        }
    }
}
