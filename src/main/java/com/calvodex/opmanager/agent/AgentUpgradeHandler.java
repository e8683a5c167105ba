/*
 * Meters agent upgrades in batches. On creation, the singleton loads the keys of agents not yet
 * upgraded into upgradeVec, reads the batch size, and starts an empty tempVec for agents already
 * admitted. checkForUpgrade admits an agent only once the download file is flagged as updated, the
 * batch has room, and the agent is pending. removeUpgradeEntry frees that slot. All state is
 * static and shared, and shutDown clears it.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.util.Vector;

/**
 * Class to handle/track Agent upgrade
 */
 public class AgentUpgradeHandler {

    private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
    private static AgentUpgradeHandler handler = null;
    public static Vector upgradeVec = null;
    public static Vector tempVec = null;
    public static String batchSize = null;
    public static volatile boolean isZipUpdated = false;

    public void initialize(){
		upgradeVec = AgentDetailsUtil.getNotUpgradeAgents();
		AgentLogger.printLog(AgentLog.INFO,"[AgentUpgradeHandler.java]::init upgradeVec:"+upgradeVec);
		tempVec = new Vector();
		batchSize = NmsUtil.getParameter("AGENT_UPGRADE_BATCH_SIZE");
		// A missing or empty parameter falls back to a batch of 50. A value that is not numeric
		// makes every later checkForUpgrade return false through its catch.
		if(batchSize == null || batchSize.equals("")){
			batchSize = "50";
 		}
		AgentLogger.printLog(AgentLog.INFO,"[AgentUpgradeHandler.java]::batchSize:"+batchSize);
    }

    public static synchronized AgentUpgradeHandler getInstance() {
        if(handler == null) {
            handler = new AgentUpgradeHandler();
        }
        return handler;
    }

    private AgentUpgradeHandler() {
        initialize();
    }
    
    public synchronized void removeUpgradeEntry(String key) {
    	try {
    		// The key is removed only when it is present in both vectors, which frees one batch
    		// slot for another agent.
    		if(((upgradeVec != null) && (upgradeVec.contains(key))) && ((tempVec != null) && (tempVec.contains(key)))) {
    			agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Remove the Upgrade Request of Agent: "+key , AgentLog.CRITICAL);
    			upgradeVec.remove(key);
    			tempVec.remove(key);
    		}
    		
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the shared live vector rather than a copy, so changes made by the caller affect this
     * handler.
     */
    public synchronized Vector getUpgradeAgentVector() {
    	try{
    		if(upgradeVec ==  null){
				return null;
			}
			return upgradeVec;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    public synchronized boolean checkForUpgrade(String agentKey) {

    	try{
    		if(!isZipUpdated){
				agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: OpManagerAgent DownloadFile is not Updated with server details, hence Skipping upgrade compatability now, will retry for next request...", AgentLog.CRITICAL);
				return false;
			}
			// For example, with a batch size of 50 and 49 admitted agents, one more pending agent
			// is added and true is returned. A second request from the same agent returns false
			// because it is already in tempVec.
			if((tempVec != null) && (tempVec.size() < Integer.parseInt(batchSize)) && (!tempVec.contains(agentKey))
					&& (upgradeVec != null) && (upgradeVec.contains(agentKey))) {  
				agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Add the Upgrade Request of Agent: "+agentKey + " Vector Size: "+tempVec.size(), AgentLog.CRITICAL); 
				tempVec.add(agentKey);
				return true;
			}
			if((upgradeVec != null) && !upgradeVec.contains(agentKey)) {
				agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Version matches for Agent: "+agentKey , AgentLog.DEBUG); 
			}
			return false;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    
	/**
	 * Nulls the static vectors, so checkForUpgrade returns false until getInstance creates a new
	 * handler and initialize reloads them.
	 */
	public void shutDown(){
    	try{
    		if(upgradeVec != null){
				upgradeVec = null;
			}
			if(tempVec != null){
				tempVec = null;
			}
			if(handler != null){
				handler = null;
			}
    	}catch(Exception e){
            e.printStackTrace();
        }
    }
    
}
