/*
 * Turns device details reported by agents into network discovery runs. The run loop drains the
 * shared static queue collectedDevice one Properties entry at a time and hands each entry to a
 * named scheduler pool as an AgentDeviceDetailsHandler task. When the queue is empty, the loop
 * waits on waitForDevices until it is notified. Each task builds per-IP discovery settings, calls
 * NetworkDiscovery, then runs follow-up steps on every object it returns: cache clearing, status
 * updates, rule engine, MO type and a download request. shutdown clears isRunnable and wakes
 * waiting threads so the loop can end.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentDiscoveryHandler implements Runnable {

    /**
     * Singleton instance, created lazily by getInstance and set to null again by shutdown.
     */
    private static AgentDiscoveryHandler discoveryHandler = null;
    /**
     * While true, run polls the queue on each pass. The empty-queue branch of run recomputes it
     * under the waitForDevices lock.
     */
    public static volatile boolean deviceAvailableToDiscover = false;
    /**
     * Raw queue of Properties objects, one per reported device; run casts each polled element back
     * to Properties.
     */
    public static ConcurrentLinkedQueue collectedDevice = new ConcurrentLinkedQueue();
    public static Object waitForDevices = new Object();
    private static volatile boolean isRunnable = true;
    /**
     * Pool size for a newly created scheduler; it stays 5 unless the scheduler configuration
     * returns something other than -1.
     */
    private static int disThreadCount = 5;

    public static AgentDiscoveryHandler getInstance() {
        if (discoveryHandler == null) {
            synchronized (AgentDiscoveryHandler.class) {
                discoveryHandler = (discoveryHandler == null) ? new AgentDiscoveryHandler() : discoveryHandler;
            }

        }
        return discoveryHandler;
    }

    /**
     * Reads the configured thread count once per instance. For example, a configured value of 10
     * makes the first created scheduler use 10 threads, while -1 keeps the default.
     */
    private AgentDiscoveryHandler() {
        try {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified("AGENTDEVICE_DISCOVERY");
            if (maxThreadNo != -1) {
                disThreadCount = maxThreadNo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
	      while (isRunnable) {

	          if (deviceAvailableToDiscover) {
	              // poll returns null once the queue is empty. The flag is then cleared, so the
	              // next pass goes to the wait branch, which checks the queue again before
	              // waiting.
	              Properties deviceProps = (Properties) collectedDevice.poll();
	              if (deviceProps != null) {
	                  // Each device is scheduled on its own as a one-element batch, although the
	                  // handler loops over any number of entries.
	                  Vector devicePropsVec = new Vector();
	                  devicePropsVec.add(deviceProps);
	                  scheduleDevicesDiscovery(devicePropsVec);
	              }
	              else {
	            	  AgentLogger.printLog(AgentLog.DEBUG, "[AgentDiscoveryHandler::]making deviceAvailableToDiscover false");
	                  deviceAvailableToDiscover = false;
	              }

	          }
	          else {
	              try {
	                  synchronized (waitForDevices) {
	                      // Checked under the lock the producer notifies on, so a device queued after an empty poll is not missed
	                      deviceAvailableToDiscover = !collectedDevice.isEmpty();
	                      if (!deviceAvailableToDiscover) {
	                	      AgentLogger.printLog(AgentLog.DEBUG, "[AgentDiscoveryHandler::]going to wait for deviceAvailableToDiscover Thread-"+Thread.currentThread().getId());
	                          waitForDevices.wait();
	                      }
	                  }
	              }
	              catch (InterruptedException e) {
	                  e.printStackTrace();
	              }
	          }
	      }
    }

    public void shutdown() {
        try {
        	AgentLogger.printLog(AgentLog.INFO, "AgentDiscoveryHandler shutdown Called ::");
            if (isRunnable) {
                isRunnable = false;
            }
            // notifyAll wakes every waiting run loop, so each one rechecks isRunnable after
            // leaving wait.
            synchronized (waitForDevices) {
                waitForDevices.notifyAll();
            }
            // Clearing the reference makes the next getInstance call build a new instance, which
            // reads the thread count again.
            if (discoveryHandler != null) {
                discoveryHandler = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleDevicesDiscovery(Vector devicePropsVec) {
        String schName = "AGENTDEVICE_DISCOVERY";
        // The scheduler is looked up by name and is created and started only on first use, so
        // later changes to disThreadCount do not resize an existing pool.
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            sch = Scheduler.createScheduler(schName, disThreadCount);
            sch.start();
        }

        // The task is due about 5 ms after scheduling.
        sch.scheduleTask(new AgentDeviceDetailsHandler(devicePropsVec), System.currentTimeMillis() + 5);
    }

    class AgentDeviceDetailsHandler implements Runnable {

        Vector devicePropsVec;

        public AgentDeviceDetailsHandler(Vector devicePropsVec) {
            this.devicePropsVec = devicePropsVec;
        }

        @Override
        public void run() {
            String networkMask = new StringBuilder("255.255.").append(
		"255.0").toString();
            try {
                // Records each agent ID's discover type so that returned objects can be matched to
                // it through their agentKey user property.
                Map agentKeyvsDisType = new HashMap();
                Properties discProp = new Properties();
                List devicesList = new ArrayList();
                for (int i = 0; i < this.devicePropsVec.size(); i++) {
                    Properties prop = (Properties) this.devicePropsVec.get(i);
                    // Each device becomes a Properties value keyed by its IP in discProp, so two
                    // entries with the same IP in one batch keep only the later one.
                    String ipAddress = prop.getProperty("IpAddress");
                    devicesList.add(ipAddress);
                    Properties deviceDetails = new Properties();
                    // Properties rejects null values. If agentUniqueID, osName, monagentID or
                    // monagentDNS is missing, this throws and the outer catch abandons the whole
                    // batch.
                    deviceDetails.setProperty("agentKey", prop.getProperty(
                            "agentUniqueID"));
                    deviceDetails.setProperty("OSTYPE", prop.getProperty(
                            "osName"));
                    // Missing values fall back to defaults: ramSize and diskSize become "0", isAD
                    // and isMSSQL become "NO", and xchgServer becomes "NONE".
                    deviceDetails.setProperty("ramSize", prop.getProperty(
                            "ramSize", "0"));
                    deviceDetails.setProperty("diskSize", prop.getProperty(
                            "diskSize", "0"));
                    deviceDetails.setProperty("isAD", prop.getProperty("isAD",
                            "NO"));
                    deviceDetails.setProperty("isMSSQL", prop.getProperty(
                            "isMSSQL", "NO"));
                    deviceDetails.setProperty("xchgServer", prop.getProperty(
                            "xchgServer", "NONE"));
                    deviceDetails.setProperty("DisplayName", prop.getProperty(
                            "monagentID"));
                    deviceDetails.setProperty("DnsName", prop.getProperty(
                            "monagentDNS"));

                    // Optional keys are copied only when the agent sent them.
                    if (prop.containsKey("ipAddressList")) {
                    	deviceDetails.setProperty("ipAddressList", prop.getProperty("ipAddressList"));
                    }

                    if (prop.containsKey("serialNo")) {
                        deviceDetails.setProperty("serialNo", prop.getProperty(
                                "serialNo"));
                    }

                    if (prop.containsKey("existDevName")) {
                        deviceDetails.setProperty("existDevName", prop.getProperty(
                                "existDevName"));
                    }

                    if (prop.containsKey("agentDiscoverType")) {
		        deviceDetails.setProperty("agentDiscoverType", prop.getProperty("agentDiscoverType"));
                        agentKeyvsDisType.put(prop.getProperty("agentUniqueID"), prop.getProperty("agentDiscoverType"));
                    }
                    
                    if(prop.containsKey("MACAddress")) {
                   	 deviceDetails.setProperty("MACAddress", prop.getProperty("MACAddress"));
                   }

                    discProp.put(ipAddress, deviceDetails);
                }
                // These string settings share the map with the per-IP Properties entries added
                // above.
                discProp.setProperty("discoveryType", "OPM_AGENT");
                discProp.setProperty("netmask", networkMask);
                discProp.setProperty("ipVersion", "4");
                discProp.setProperty("returnObj", "true");
                discProp.put("devicesList", devicesList);
                Map discoverDevices = NetworkDiscovery.getInstance().invokeNetworkDiscovery(discProp);

                // Each value in the returned map is cast to OpManagerObject.
                Iterator itr = discoverDevices.values().iterator();
                while (itr.hasNext()) {
                    OpManagerObject opmObj = (OpManagerObject) itr.next();
                    String agentKey = opmObj.getUserProperty("agentKey");
	            // This inner try keeps a failure on one device from skipping the rest; the
	            // download request below still runs afterward.
	            try {
                       String deviceAlreadyExists = opmObj.getUserProperty("DISCOVER_AgentExistDevice");
                       String agentDiscoverType = null;
                       if( agentKey!= null ) {
                               agentDiscoverType = (String)agentKeyvsDisType.get(agentKey);
                       }
                        APIUtil.getInstance().clearUserCacheForAgentDiscovery(opmObj.getName());
                        // Marked REINSTALLED only when the flag is present and does not parse as
                        // true. parseBoolean treats any text other than "true" (ignoring case),
                        // such as "no", as false.
                        if((deviceAlreadyExists != null) && !(Boolean.parseBoolean(deviceAlreadyExists))) {
                              AgentStatusHandler.updateAgentStatus(agentKey, "REINSTALLED", opmObj.getName());
                        }
                        AgentUtil.getInstance().checkForStatusPoll(opmObj);
                        Long devMoid = opmObj.getMoID();
                        // The rule engine is skipped when the MO ID is null, zero or negative.
                        if(devMoid!=null && devMoid>0) {
		            AgentUtil.rerunRuleEngineForDevices(devMoid);
                        }
	                // The MO type is applied whenever the exist-device flag is present at all,
	                // whatever its value, or when the agent's discover type is MAPPING_DEVICE.
	                if((deviceAlreadyExists != null) || (agentDiscoverType!=null && agentDiscoverType.equals("MAPPING_DEVICE"))) {
              		     VirtualizationUtil.applyMOType(opmObj.getName(),opmObj.getType(),null,opmObj.getCategory());
    			}
	              } catch (Exception e) {
                   AgentLogger.printErr(AgentLog.CRITICAL, "[AgentDeviceDetailsHandler::]Error Occured on Processing PostDiscovery for device " + opmObj.getName(), e);
                      }
            // This sits outside the inner try, so an exception here goes to the outer catch and
            // stops processing of the remaining devices.
            if(agentKey != null) {
	              AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
           	      }
                 }

            } catch (Exception ex) {
                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentDeviceDetailsHandler::]Error Occured on processing Agent device Discovery.", ex);

            }

        }
    }

}
