/*
 * Watches how recently each agent reported and raises agent up or down events on its device. run
 * is a polling loop: it waits eight minutes on its first pass and one minute between passes. On
 * each pass it compares each agent's last contact time with the allowed window, and it starts
 * updateAgentStatus on a new thread whenever the computed state differs from the stored one.
 * updateAgentStatus is also public and can be called directly with any status string. It writes
 * the agent object state, may start a status poll of the device, and adds an event through the
 * event API. The static flags and maps are shared with other classes, and shutDown stops the loop
 * and drops the singleton.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AgentStatusHandler implements Runnable{

	private static AgentStatusHandler handler = null;
	/**
	 * Measured in seconds. The constructor multiplies it by the retry count, so with the default
	 * count of 2 it becomes 600.
	 */
	private  long period = 300;
	private static AlertAPI alertApi = null;
	private boolean isFirstStart = true;
	private static TopoAPI topoApi = null;
	private static EventAPI eApi = null;
	/**
	 * Volatile so that shutDown, called from another thread, is seen by the polling loop. Because
	 * of the sleeps, the loop exits only after the current sleep ends.
	 */
	private static volatile boolean isRunnable = true;
	public static boolean isAgentDevStatusAllowed = false;
	public static boolean isAgentPingCheckAllowed = true;
	public static ConcurrentHashMap agentVsDevDownMap = new ConcurrentHashMap();

	public static synchronized AgentStatusHandler getInstance(){
		if(handler == null){
			handler = new AgentStatusHandler();
		}
		return handler;
	}

	private AgentStatusHandler(){
		AgentLogger.printLog(AgentLog.INFO,"AgentStatusHandler started....................");
		isRunnable = true;
		String agentPingCheckParam = NmsUtil.getParameter("AGENT_SPOLL_PING_ALLOWED");
		if(agentPingCheckParam != null && agentPingCheckParam.equalsIgnoreCase("false")){
			isAgentPingCheckAllowed = false;
		}
		String retry = NmsUtil.getParameter("AGENT_CONNECTIONLOSS_RETRY_COUNT");
		if(retry != null){
			
		}else{
			retry = "2";
		}
		// A retry value that is not numeric makes the constructor throw NumberFormatException.
		period *= Long.parseLong(retry);
		if(alertApi == null){
			alertApi = (AlertAPI) NmsUtil.getAPI("AlertAPI");
		}
		if(topoApi == null){
			topoApi  =  (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
	}

	public void run(){
		while(isRunnable){
		try{
			//Allow the AgentStatusMonitoring only after 8 minutes of server start.

			try{
			if(isFirstStart){
				// The eight-minute wait runs only on the first pass. isAgentDevStatusAllowed
				// becomes true only once that wait completes.
				Thread.sleep(8*60*1000L);
				isAgentDevStatusAllowed=true;
				isFirstStart = false;
			}
			AgentLogger.printLog(AgentLog.DEBUG,"AgentStatusHandler : going to sleep for 1 minutes....................");
			Thread.sleep(1*60*1000L);
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				// The window is passed in milliseconds, so a 600-second period gives 600000.
				Vector vec = AgentDetailsUtil.getLastStatusUpdateTimeForAllAgentDevices((period * 1000L));
				if(vec.size() == 0){
					// An empty result skips the rest of the pass and goes back to the loop test
					// and the one-minute sleep.
					continue;
				}
				Iterator it = vec.iterator();
				while(it.hasNext()){
					final Properties prop  = (Properties)it.next();
					try{
					final String agentKey  = prop.getProperty("AGENTKEY"); 
					long monAgentLastUpdatedTime = 0L; 
					// The in-memory time is preferred, and the database column is used only when
					// the cache has no entry for this agent.
					String monAgentLastUpdatedTimeInCache = AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
					if(monAgentLastUpdatedTimeInCache != null){
						//Get the Cache Value
						monAgentLastUpdatedTime = Long.parseLong(monAgentLastUpdatedTimeInCache);
					}else{
						//Get from Database if there is no key.
						monAgentLastUpdatedTime = Long.parseLong(prop.getProperty("LASTUPDATEDTIME"));
					}
					int previousSeverity  = Integer.parseInt(prop.getProperty("STATUS"));
					final String deviceName  = prop.getProperty("DEVICENAME");
					long currentTime = System.currentTimeMillis();
					long monCommunicationInterval=(currentTime - monAgentLastUpdatedTime) / 1000L ;
					AgentLogger.printLog(AgentLog.DEBUG ,"AgentStatusHandler : monitoring Agent Last ContactTime = " + new Date(monAgentLastUpdatedTime) + "\t" + "prop:" + prop);
					int currentSeverity;
					final String status;
					// A 60-second grace period is added to the window. For example, with a period
					// of 600, an agent last heard from 700 seconds ago exceeds 660 and is marked
					// not communicated.
					if(monCommunicationInterval <= period+60L){
						currentSeverity = 5;
						status = "AGENT_COMMUNICATED";
					}
					else {
						currentSeverity =4;
						status = "AGENT_NOT_COMMUNICATED";
					}

					// The values 5 and 4 equal the agentObjectState that updateAgentStatus writes
					// for these two statuses. An update thread therefore starts only when that
					// state has to change.
					if(currentSeverity != previousSeverity){
						Thread thread  = new Thread(){
							public void run(){
								updateAgentStatus(agentKey,status,deviceName);							
							}					
						};
						thread.start();
					}
					}catch(Exception e){
						AgentLogger.printErr(AgentLog.INFO , "Exception while trying to find agent online status : agent prop = " + prop,e);
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		}
	}

	public static void updateAgentStatus(String agentKey , String status){
		String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		updateAgentStatus(agentKey, status, deviceName);
	}

	public static void updateAgentStatus(String agentKey , String status, String deviceName){
		try{
			// A null key or status returns without any side effects. An unrecognized status keeps
			// the defaults, state 5 and severity 5 with no message text.
			if( (agentKey ==  null) || (status == null)){
				return;
			}
			int currentSeverity =  5;
			int agentObjectState = 5;
			boolean isStatusPollRequired = false;
			boolean isAgentStatusAlertRequired = true;
			String errorMsg = null;

			if(status.equals("UNINSTALL")){
				currentSeverity =  1;
				agentObjectState = 1;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.uninstalled");
				// If already in Limit exceeds state then decrement the agent count and update the License Limit flag.
				if(AgentUtil.isLicenseLimitExceeds){
					// The agent count is read as a string and reduced by one for the agent being
					// removed. For example, a count of 11 against a limit of 10 gives 10, which
					// clears the flag.
					int currentCount = Integer.parseInt(AgentUtil.getAgentsCount()) - 1;
					if(currentCount <= AgentUtil.currentLicenseCount){
						AgentUtil.isLicenseLimitExceeds = false;
					}
				}
			}else if(status.equals("REINSTALLED")){
				isStatusPollRequired = true;
				currentSeverity =  5;
				agentObjectState = 5;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.reinstalled");
			}else if(status.equals("DEVICE_DOWN")){
				isStatusPollRequired = true;
				isAgentStatusAlertRequired = false;
				agentObjectState = 2;
			}else if(status.equals("AGENT_CRASH")){
			       
				currentSeverity = 1;	
				agentObjectState = 6;
				errorMsg = NmsUtil.GetString("webclient.agent.device.status.crash");
			}else if (status.equals("DEVICE_UP")){
				isStatusPollRequired = true;
				isAgentStatusAlertRequired = false;
				agentObjectState = 5;
			}else if(status.equals("AGENT_DOWN")){
				currentSeverity =  2;	
				agentObjectState = 3;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.down");
			}else if(status.equals("AGENT_UP")){
				currentSeverity =  5;	
				agentObjectState = 5;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
			}else if(status.equals("AGENT_NOT_COMMUNICATED")){
				currentSeverity =  3;	
				agentObjectState = 4;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.notcommunicating");
			}else if(status.equals("AGENT_COMMUNICATED")){
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
				currentSeverity =  5 ;
				agentObjectState = 5;
			}
			// The object state is written before the device checks below, so it is updated even
			// when the device name is empty or not found.
			AgentDetailsUtil.updateAgentObjectStatus(agentKey, agentObjectState);

			if(deviceName == null || deviceName.equals("")){
				AgentLogger.printErr(AgentLog.CRITICAL , "[AgentStatusHandler]::Returned without updating the AgentStatus Alert because the deviceName is " +deviceName+" for agentKey "+agentKey);
				return;
			}
			if(topoApi == null){
				topoApi  =  (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
			final  ManagedObject mObj  = topoApi.getByName(deviceName);
			if(mObj == null){
				AgentLogger.printErr(AgentLog.CRITICAL , "[AgentStatusHandler]:: Returned without updating the AgentStatus Alert due to Mobj is null for device "+deviceName);
				return;
			}
			// DEVICE_DOWN, DEVICE_UP and REINSTALLED are the only statuses that trigger a device
			// status poll, and it runs on a separate thread. DEVICE_DOWN also records the agent in
			// agentVsDevDownMap.
			if(isStatusPollRequired){
				if(status.equals("DEVICE_DOWN")){
					agentVsDevDownMap.put(agentKey,"1");
				}
				ITOMThread spThread = new ITOMThread("AGENT_STATUSPOLL_TRIGGER") {
					public void run() {
						Thread.currentThread().setName("AGENT_STATUSPOLL :: "+new Date()+" "+deviceName);
						mObj.pollStatus();
					}
				};
				spThread.start();
			}

			// DEVICE_DOWN and DEVICE_UP skip the alert. Every other status adds an event whose
			// entity is the device name followed by _AGENT_STATUS, whether the event is up or
			// down.
			if(isAgentStatusAlertRequired){
				if(eApi == null){
					eApi  = (EventAPI) NmsUtil.getAPI("EventAPI");
				}
				if(currentSeverity ==  5){
					Properties eventProps = new Properties();
					eventProps.put("ALARMCODE", "AGENT_UP");
					eventProps.put("EVENTTYPE", "AGENT_UP");
					Event evt = new Event();
					// If the managed object is not an OpManagerObject, this cast throws and the
					// outer catch logs the failure.
					evt.setCategory(((OpManagerObject)mObj).getCategory());
					evt.setSource(mObj.getName());
					evt.setEntity(evt.getSource()+"_"+"AGENT_STATUS");
					evt.setSeverity(currentSeverity);
					evt.setText(errorMsg);
					evt.setProperties(eventProps);
					evt.setTime(System.currentTimeMillis());
					eApi.addEvent(evt);
				}else{
					// Raise the agent down alert only when the device status is not 7.
					if(mObj.getStatus() != 7) {
						Properties eventProps = new Properties();
						eventProps.put("ALARMCODE", "AGENT_DOWN");
						eventProps.put("EVENTTYPE", "AGENT_DOWN");
						Event evt = new Event();
						evt.setCategory(((OpManagerObject)mObj).getCategory());
						evt.setSource(mObj.getName());
						evt.setEntity(evt.getSource()+"_"+"AGENT_STATUS");
						evt.setSeverity(currentSeverity);
						evt.setText(errorMsg);
						evt.setProperties(eventProps);
						evt.setTime(System.currentTimeMillis());
						eApi.addEvent(evt);
					}
				}
	
			}
		}catch(Exception ex){
			AgentLogger.printErr(AgentLog.INFO , "Exception while trying to update the agent status : agentKey = " + agentKey+" deviceName "+deviceName,ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the singleton, so a later getInstance builds a new handler. The new handler's
	 * constructor sets isRunnable back to true.
	 */
	public void shutDown(){
		try{
		if(isRunnable){
			isRunnable = false;
		}
		if(!isFirstStart){
			isFirstStart = true;
		}
		if(handler != null){
			handler = null;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
