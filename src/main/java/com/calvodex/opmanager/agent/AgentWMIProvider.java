/*
 * Turns WMI counter data that an agent reports for one device into stored poll results.
 * storeDataForWMIImproved picks a monitor key from the incoming map and finds the matching
 * PolledData and its cached WMI class definition. It may refresh in-memory top-process lists, then
 * evaluates the cached expression once for the whole monitor or once per collected row through
 * handleCounter, and stores the filled CollectedInfo. The helpers split expressions into
 * variables, match variable names to collected columns without regard to case, and build instance
 * names from templates. One shared instance is created lazily; pollAPI, the evaluator and the
 * debug flag are static and shared by all callers.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class AgentWMIProvider {

    /**
     * Volatile so the lazy initialisation in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile AgentWMIProvider wmiProvider = null;
    /**
     * Shared evaluator that converts cached expressions to postfix and evaluates them with the
     * collected values.
     */
    private static ExpressionEvaluator ee = new ExpressionEvaluator();
    /**
     * Set in the constructor. It is fetched again by getMatchedPolledData when a lookup fails, and
     * by modifyPollData when it is still null.
     */
    private static PollAPI pollAPI;
    
    /**
     * Receives every CollectedInfo through logFailure, on both the error path and the success
     * path.
     */
    private DataCollectionAudit audit = null;

    /**
     * The constructor extends this list with three mounted-partition graph names unless the
     * free-space name is already present.
     */
    static List defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
    /**
     * Monitors for which a zero delta on a _Base counter makes handleCounter store 0 directly. The
     * private constructor fills it, and only getInstance calls that constructor, so the list is
     * empty until the first getInstance call.
     */
    static List deltaWithBaseMonitors = new ArrayList();
    /**
     * Turns on the extra WMI_JNI timing and value logging. It is changed through setWMIDebug and
     * read by every caller of this class.
     */
    static boolean isWMIDebug = false;
    /**
     * Callers should format through getWmiDebugDateFormat, which hands out clones, because
     * SimpleDateFormat instances are not thread-safe.
     */
    public static SimpleDateFormat wmiDebugDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    /**
     * Double-checked creation: the second null test inside the lock makes sure that two threads
     * racing past the first test still build only one instance.
     */
    public static AgentWMIProvider getInstance() {
        if (wmiProvider == null) {
            synchronized (AgentWMIProvider.class) {
                wmiProvider = (wmiProvider == null) ? new AgentWMIProvider() : wmiProvider;
            }
        }
        return wmiProvider;
    }

    /**
     * Any exception during setup is caught and dropped, so the instance is still returned, but
     * fields set after the failing step (for example pollAPI) stay unset.
     */
    private AgentWMIProvider() {
        try {
            audit = DataCollectionAudit.getInstance();
            deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
            deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");
            // Testing for the free-space name keeps the three names from being added again if the
            // list already holds them.
            if (!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")) {
                defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
            }
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        } catch (Exception e) {
        }
    }
    
    
    /**
     * Looks up a PolledData by its key. On any exception, including a null pollAPI, it fetches
     * PollAPI again and retries once. If the retry also fails it logs and returns null, which
     * callers treat as "PD not found".
     */
    private static PolledData getMatchedPolledData(String pollDataKey) {
        try {
            return pollAPI.getPolledData(pollDataKey);
        } catch (Exception ex) {
            try {
                // Retry once with a freshly looked-up PollAPI
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                return pollAPI.getPolledData(pollDataKey);
            } catch (Exception ex1) {
                AgentLogger.printErr(AgentLog.DEBUG, "[StoreData-WMI] getMatchPolledData - couldn't get polleddata for " + pollDataKey + " : error : ", ex1);
                return null;
            }
        }
    }

    /**
     * Returns TRUE once a value or per-instance values have been stored. Every failure returns
     * FALSE, and if graphDataResult is non-null an "ERRORCODE:" string is added to it. On success
     * graphDataResult receives the CollectedInfo followed by the PolledData.
     */
    public Boolean storeDataForWMIImproved(String deviceName, Map monDataMap, long dataCollectedTime, Vector graphDataResult) {

        Boolean dataFound = Boolean.FALSE;
        String graphPDKey = null;
        String errMSG = "";
        try {
            // Key selection: an explicit MONITOR_NAME entry wins. Otherwise the CPU graph key is
            // tried, then the memory graph key, then the first key whose value is a List. Keys are
            // tab-joined name, device and OID, for example "WMI-CPUUtilization\tsrv1\tCPU
            // Utilization" for device "srv1".
            if (monDataMap.containsKey("MONITOR_NAME")) {
                graphPDKey = (String) monDataMap.get("MONITOR_NAME");
                errMSG = monDataMap.get("ERRORMSG") == null ? "" : (String) monDataMap.get("ERRORMSG");
            } else {
                String cpuGraphKey = "WMI-CPUUtilization" + "\t" + deviceName + "\t" + "CPU Utilization";
                String memGraphKey = "WMI-MemoryUtilization" + "\t" + deviceName + "\t" + "Memory Utilization";

                if (monDataMap.containsKey(cpuGraphKey)) {
                    graphPDKey = cpuGraphKey;
                    dataFound = Boolean.TRUE;
                } else if (monDataMap.containsKey(memGraphKey)) {
                    graphPDKey = memGraphKey;
                    dataFound = Boolean.TRUE;
                } else {
                    // If no value is a List, the loop ends with graphPDKey set to the last key
                    // visited. graphPDKey stays null only when the map is empty.
                    Iterator it = monDataMap.keySet().iterator();
                    while (it.hasNext()) {
                        graphPDKey = (String) it.next();
                        if (monDataMap.get(graphPDKey) instanceof List) {
                            dataFound = Boolean.TRUE;
                            break;
                        }
                    }
                }

            }

            // An empty string appears here when MONITOR_NAME maps to "".
            if (graphPDKey == null || graphPDKey.equals("")) {
                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] Monitor-Data not collected for the device ::" + deviceName + "ErrCode::" + errMSG);
                return Boolean.FALSE;
            }

            PolledData pd = getMatchedPolledData(graphPDKey);

            if (pd == null) {
                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] PD not found for the Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG);
                return Boolean.FALSE;
            }

            // Renames the current worker thread to include the time and the key. The old name is
            // not restored afterwards.
            Thread.currentThread().setName("WMI-AGENTBASEDMONITORING ::  " + new Date() + " " + graphPDKey);
            

            String pdOID = null;
            WMIClassCache wmiCache = null;
            List collectedData = (List) monDataMap.get(graphPDKey);
            // The earlier assignments only served key selection. From here, dataFound means that
            // instance rows, the license check and the class cache entry are all present.
            dataFound = Boolean.FALSE;
            
            if (collectedData == null || collectedData.isEmpty()) {
                errMSG = "Instance Data Not Found for the Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG;
            } else {
                // The license check can also deactivate the PolledData as a side effect (see
                // modifyPollData).
                if (isLicenseAllowDataCollection(pd)) {
                    pdOID = pd.getOid();
                    wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(pdOID);
                    if (wmiCache == null) {
                        errMSG = "PD Monitor Details not found In DB for the Monitor::" + graphPDKey;
                    } else {
                        dataFound = Boolean.TRUE;
                    }
                } else {
                    errMSG = "DataCollection doesnot happened hence Monitor is not included for License:: Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG;
                }
            }
            

            // The CollectedInfo is built before the success test so the failure path can attach
            // its error to the same agent and time.
            CollectedInfo info = new CollectedInfo();
            info.setAgent(pd.getAgent());
            info.setTime(dataCollectedTime);

            // Failure path: the error is logged, set on the PD, audited and stored, then FALSE is
            // returned. The way data is stored depends on PollMgr.isWMIPoll: either the StoreData
            // constructor handles it, or storeData is called explicitly on a StoreData that holds
            // the info.
            if (!dataFound) {
                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] " + errMSG);
                if (isWMIDebug) {
                    OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId() + ":" + pd.getKey() + " :: Response Processed Time : " + getWmiDebugDateFormat().format(System.currentTimeMillis()) , AgentLog.INFO);
                }
                info.setErrorMessage(pd, errMSG);
                info.setStoreTime(System.currentTimeMillis());
                audit.logFailure(info);
                if (!PollMgr.isWMIPoll) {
                    new StoreData(info);
                }else {
                    StoreData storeWMIData = new StoreData();
                    storeWMIData.setColinfo(info);
                    storeWMIData.storeData();
                }
                if (graphDataResult != null) {
                    graphDataResult.add("ERRORCODE:" + errMSG);
                }
                return Boolean.FALSE;
            }
            
            
            // Top-process lists are refreshed only for the CPU and memory monitors that have
            // thresholds on and no rt_listener. Any exception here, including a non-numeric
            // processor count, is logged and does not stop the main value from being stored.
            try {
                if (pd.getName().equals("WMI-CPUUtilization") && pd.getThreshold() && pd.rt_listener == null) {
                    List procList1 = (List) monDataMap.get("proc_CPU");
                    List procList2 = (List) monDataMap.get("proc_Key5");

                    if (procList1 != null && !procList1.isEmpty() && procList2 != null && !procList2.isEmpty()) {
                        // cpuCount starts at 1. It prefers NumberOfLogicalProcessors from
                        // proc_TVMS, falls back to NumberOfProcessors from proc_LGP, and otherwise
                        // stays 1. For example, a first proc_TVMS row of
                        // {"NumberOfLogicalProcessors":"8"} gives 8.
                        int cpuCount = 1;
                        List procList3 = (List) monDataMap.get("proc_TVMS");
                        if (procList3 != null && procList3.size() > 0) {
                            cpuCount = Integer.parseInt((String) ((HashMap) procList3.get(0)).getOrDefault("NumberOfLogicalProcessors", "1"));
                        } else {
                            String cpuCountErrMsg = monDataMap.get("errMSG_TVMS") == null ? "" : (String) monDataMap.get("errMSG_TVMS");
                            AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] Top3Process cpucount-NumberOfLogicalProcessors WMI Query failed: " + graphPDKey + " ::ErrCode - " + cpuCountErrMsg);

                            List procList4 = (List) monDataMap.get("proc_LGP");
                            if (procList4 != null && procList4.size() > 0) {
                                cpuCount = Integer.parseInt((String) ((HashMap) procList4.get(0)).getOrDefault("NumberOfProcessors", "1"));
                            } else {
                                cpuCountErrMsg = monDataMap.get("errMSG_LGP") == null ? "" : (String) monDataMap.get("errMSG_LGP");
                                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] Top3Process cpucount-NumberOfProcessors WMI Query failed: " + graphPDKey + " ::ErrCode - " + cpuCountErrMsg);
                            }
                        }
                        int topProcessCount = HostResourceUtil.getInstance().getTopCPUProcessCount();

                        // Both process lists are turned into value vectors whose columns are
                        // ordered by column name before per-process CPU figures are computed for
                        // the device's agent.
                        Monitor.getInstance().setTop3ProcessCPUInMemory(pd.getAgent(), ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(convertAgentDataIntoVector(procList1), convertAgentDataIntoVector(procList2), topProcessCount, cpuCount)));
                    } else {
                        String procListErrMsg = "procList1 Error - " + (monDataMap.get("errMSG_CPU") == null ? "" : (String) monDataMap.get("errMSG_CPU")) + "procList2 Error - " + (monDataMap.get("errMSG_Key5") == null ? "" : (String) monDataMap.get("errMSG_Key5"));
                        AgentLogger.printLog(AgentLog.CRITICAL, "[AgentWMIProvider::] Top3Process Execution fails due to WMI Query failure: " + graphPDKey + "::ErrCode: " + procListErrMsg);
                    }
                } else if (pd.getName().equals("WMI-MemoryUtilization") && pd.getThreshold() && pd.rt_listener == null) {
                    List procList1 = (List) monDataMap.get("proc_CPU");
                    if (procList1 != null && !procList1.isEmpty()) {
                        int topProcessCount = HostResourceUtil.getInstance().getTopMemoryProcessCount();

                        // Memory top-processes are built from the same proc_CPU rows plus the
                        // agent-reported ramsizemb string.
                        Monitor.getInstance().setTop3ProcessMemInMemory(pd.getAgent(), ProcessUtil.getInstance().processTop3ProcessMemForAgent(convertAgentDataIntoVector(procList1), (String) monDataMap.get("ramsizemb"), deviceName, topProcessCount));
                    } else {
                        String procListErrMsg = "procList1 Error " + (monDataMap.get("errMSG_CPU") == null ? "" : (String) monDataMap.get("errMSG_CPU"));
                        AgentLogger.printLog(AgentLog.CRITICAL, "[AgentWMIProvider::] Top3Process Execution fails due to WMI Query failure: " + graphPDKey + "::ErrCode::" + procListErrMsg);
                    }
                }
            } catch (Exception ex) {
                AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] Exception occured while processing Top3Process for Monitor: " + graphPDKey, ex);
            }

            // For a PD that has an rt_listener, its id is removed from WMIUtil's tracking before
            // the value is evaluated.
            if (pd.rt_listener != null) {
                WMIUtil.getInstance().removePD(new Long(pd.getId()));
            }

            // These are optional agent-provided strings. When deltaTime or pollPeriod is missing,
            // handleCounter falls back to values held on the PolledData.
            Boolean isMultipleTypeNode = (monDataMap.containsKey("isMultipleTypeNode") ? Boolean.parseBoolean((String) monDataMap.get("isMultipleTypeNode")) : Boolean.FALSE);
            String deltaTime = monDataMap.containsKey("deltaTime") ? (String) monDataMap.get("deltaTime") : null;
            String pollPeriod = monDataMap.containsKey("pollPeriod") ? (String) monDataMap.get("pollPeriod") : null;

            HashMap valueHashMap = new HashMap();
            // The cached expression is converted to postfix. Its variables are the tokens that are
            // not numbers, operators, "sum" or $-prefixed names.
            String expression = wmiCache.getExpression();
            String instance = wmiCache.getInstance();
            Vector expressionPostFix = ee.convert_toPostFix(expression);
            ArrayList variableColumns = getVariables(expressionPostFix);

            // Whether an instance template exists decides the mode: without one, a single value is
            // computed; with one, a value is computed for each collected row, named by the
            // template.
            ArrayList instanceExpr = null;
            if (instance != null) {
                instanceExpr = getStringExpressionAsArrayList(instance);
                mergeVariablesAlone(variableColumns, instanceExpr);
            }
            if (instanceExpr == null) {
                // For multiple-type nodes, the first row that holds the PD's name as any value is
                // used. If no row matches, valueHashMap stays empty. The first postfix token is
                // then dropped before evaluation.
                if (isMultipleTypeNode) {
                    for (int i = 0; i < collectedData.size(); i++) {
                        if (((Map) collectedData.get(i)).containsValue(pd.getName())) {
                            valueHashMap = (HashMap) collectedData.get(i);
                            break;
                        }
                    }
                    if (expressionPostFix != null && !expressionPostFix.isEmpty()) {
                        expressionPostFix.removeElementAt(0);
                    }

                } else if (pdOID.equals("Disk Utilization") || pdOID.equals("WMI-Disk-UtilizationInGB")
                        || pdOID.equals("Exchange.ISMailbox.UsedDiskSpace") || pdOID.equals("Exchange.ISPublic.UsedDiskSpace")) {
                    // For these OIDs each variable is summed over all rows as a long. For example,
                    // FreeSpace values "100" and "50" become "150". A non-integer value throws and
                    // is handled by the outer catch.
                    for (int colIndex = 0; colIndex < variableColumns.size(); colIndex++) {
                        String variable = (String) variableColumns.get(colIndex);
                        long sumVal = 0L;
                        for (int rowIndex = 0; rowIndex < collectedData.size(); rowIndex++) {
                            Map instanceDataMap = (Map) collectedData.get(rowIndex);
                            if (instanceDataMap.containsKey(variable)) {
                                sumVal += Long.parseLong(instanceDataMap.get(variable).toString());
                            }
                        }
                        valueHashMap.put(variable, String.valueOf(sumVal));
                    }
                } else {
                    // For any other OID only the first collected row is used.
                    valueHashMap = (HashMap) collectedData.get(0);
                }

                // "-1" is the instance name unless the policy maps to the fixed memory or disk
                // instance names below.
                String instanceUI = "-1";
                if (pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization")) {
                    instanceUI = "PhysicalMemUtilization";
                } else if (pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization")) {
                    instanceUI = "DiskUtilization";
                }

                HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);
                handleCounter(expressionPostFix, stringValueTable, instanceUI, pd, info, deltaTime, pollPeriod);
            } else {
                // Per-row mode needs a MultiplePolledData. A plain PD is wrapped in a new one that
                // copies its id, properties and statistics, so each row's value is recorded under
                // its own instance name.
                MultiplePolledData mpd = null;
                if (pd instanceof MultiplePolledData) {
                    mpd = (MultiplePolledData) pd;
                } else {
                    mpd = new MultiplePolledData();
                    mpd.setId(pd.getId());
                    mpd.setProperties(pd.getProperties());
                    mpd.setMonitorStatistics(pd);
                }

                for (int i = 0; i < collectedData.size(); i++) {
                    valueHashMap = (HashMap) collectedData.get(i);

                    // For example, the template "$DeviceID" with a row whose DeviceID is "C:"
                    // yields the instance name "C:".
                    String instanceUI = getVariableReplacedString(instanceExpr, valueHashMap);
                    HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);

                    handleCounter(expressionPostFix, stringValueTable, instanceUI, mpd, info, deltaTime, pollPeriod);
                }
            }

            audit.logFailure(info);
            info.setStoreTime(System.currentTimeMillis());
            if (isWMIDebug) {
                OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId() + ":" + pd.getKey() + " :: Response Processed Time : " + getWmiDebugDateFormat().format(System.currentTimeMillis()) , AgentLog.INFO);
            }

            // This uses the same two storage routes as the failure path, chosen by
            // PollMgr.isWMIPoll.
            if (!PollMgr.isWMIPoll) {
                new StoreData(info);
            } else {
                StoreData storeWMIData = new StoreData();
                storeWMIData.setColinfo(info);
                storeWMIData.storeData();
            }

            if (graphDataResult != null) {
                graphDataResult.add(info);
                graphDataResult.add(pd);
            }

        } catch (Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "[AgentWMIProvider::] Error Occured on Processing the Agent WMI Data into DB", ex);
            if (graphDataResult != null) {
                graphDataResult.add("ERRORCODE:" + ex.getMessage());
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * Looks up the graph's Vendor property. Three vendor names are each tied to an add-on license.
     * When that add-on is not enabled, the PD is deactivated through modifyPollData and false is
     * returned. No graph info, no vendor, any other vendor, or an exception all yield true. All
     * three add-on states are queried before the vendor is known.
     */
    private boolean isLicenseAllowDataCollection(PolledData pd) {
        try {
            boolean isExchangeEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
            boolean isADEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
            boolean isMSSQLEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");

            Properties graphProps = CustomGraphInfoParser.getInstance().getSingleGraphInfo(pd.getName());
            if (graphProps == null) {
                return true;
            }
            String vendorName = graphProps.getProperty("Vendor");
            if (vendorName == null) {
                return true;
            }
            if (vendorName.equals("MSExchange")) {
                if(isExchangeEnabled) {
                    return true;
                }
                return modifyPollData(pd);
            } else if (vendorName.equals("Active Directory")) {
                if(isADEnabled) {
                    return true;
                }
                return modifyPollData(pd);
            } else if (vendorName.equals("MSSQL")) {
                if(isMSSQLEnabled) {
                    return true;
                }
                return modifyPollData(pd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Marks the PD inactive and saves it through PollAPI, fetching PollAPI first if it is null. It
     * always returns false so callers can return its result directly. If it throws, the caller's
     * catch makes the license check return true.
     */
    private boolean modifyPollData(PolledData pd) throws Exception {
        pd.setActive(false);
        if (pollAPI == null) {
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        }
        pollAPI.modifyPoll(pd, false);
        return false;
    }

    /**
     * First pass: walks the postfix tokens and writes $DELTA_TIME, $POLL_PERIOD and delta-adjusted
     * counter values into valueHashMap, which is changed in place. It then either computes the
     * disk-latency value directly or evaluates the expression, and records the result, or an
     * error, on collinfo under the given instance.
     */
    private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo, String deltaTimeAgent, String pollPeriodAgent) throws Exception {

        String key = pd.getKey();

        boolean checkForLastValue = false;
        boolean checkDeltaValue = false;

        Enumeration enu = expressionPostFix.elements();
        while (enu.hasMoreElements()) {
            String token = (String) enu.nextElement();
            if (isNumber(token)) {
                continue;
            } else if (oper(token)) {
                continue;
            } else if (token.equals("$DELTA_TIME")) {
                if (deltaTimeAgent == null) {
                    long prevTime = pd.getLastTimeValue();
                    long currentTime = System.currentTimeMillis();
                    long deltaTime = (currentTime - prevTime) / 1000;
                    valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
                } else {
                    valueHashMap.put("$DELTA_TIME", deltaTimeAgent);
                }
                continue;
            } else if (token.equals("$POLL_PERIOD")) {
                if (pollPeriodAgent == null) {
                    int pollPeriod = pd.getPeriod();
                    valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
                } else {
                    valueHashMap.put("$POLL_PERIOD", pollPeriodAgent);
                }
                continue;
            } else if (token.equals("$DELTA")) {
                checkDeltaValue = true;
                continue;
            }

            // The token following $DELTA holds the delta value; -1 signals a counter reset
            if (checkDeltaValue) {
                // A value of "-1" marks a counter reset: the delta becomes 0 and checkForLastValue
                // later turns the result into an error instead of a stored value. If the token has
                // no value, the map is left unchanged, but the flag is still cleared.
                long deltaval = -1;
                String val = (String) valueHashMap.get(token);
                if (val != null) {
                    if (val.equals("-1")) {
                        checkForLastValue = true;
                        deltaval = 0;
                        if (pd.rt_listener != null) {
                            collinfo.setErrorMessage(pd, "Resetting the counter");
                        }
                    } else {
                        // BigInteger accepts integer text of any length; longValue keeps only the
                        // low 64 bits of larger numbers.
                        deltaval = new BigInteger(val).longValue();
                        // For the two read/write latency monitors, a zero delta on a _Base counter
                        // stores 0 at once and skips evaluation, because the base is the divisor.
                        if(deltaval == 0 && deltaWithBaseMonitors.contains(pd.getName()) && token.endsWith("_Base")){
                            if (isWMIDebug) {
                                OpManagerLogger.WMI_JNI.log("INFO :: "+pd.getId() + ":" + pd.getKey() + " -DiffVal of _Base token " + "$DELTA("+token+") is 0, Hence returing as 0", AgentLog.INFO);
                            }
                            collinfo.setValue(pd, 0L, instance);
                            return;
                        }
                    }
                    valueHashMap.put(token, String.valueOf(deltaval));
                }
                checkDeltaValue = Boolean.FALSE;
            }
        }

        // The combined latency monitor is computed directly from seven values instead of through
        // the expression, unless a counter reset was seen. If any value is missing, it returns
        // without setting a value or an error.
        if("WMIAvgDiskLatency".equals(pd.getName()) && !checkForLastValue) {
            try{
                double latency = 0.0;
                if (isWMIDebug) {
                    OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":" + pd.getKey() +" - valueHashMap "+ valueHashMap, AgentLog.INFO);
                }
                Double frequency_PerfTime = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
                Double avgDisksecPerRead = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead"));
                Double avgDisksecPerWrite = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite"));
                Double avgDisksecPerTrans = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer"));
                Double avgDisksecPerReadBase = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead_Base"));
                Double avgDisksecPerWriteBase = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite_Base"));
                Double avgDisksecPerTransBase = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer_Base"));
                if(avgDisksecPerRead == null || avgDisksecPerWrite == null || avgDisksecPerTrans == null || 
                                    frequency_PerfTime == null || avgDisksecPerReadBase == null || 
                                    avgDisksecPerWriteBase == null || avgDisksecPerTransBase == null){
                    if (isWMIDebug) {
                        OpManagerLogger.WMI_JNI.log("Error :: "+pd.getId() + ":" + pd.getKey() + " - WMIAvgDiskLatency poll failed due to only few metrics are available - "
                         +valueHashMap, AgentLog.INFO);
                    }
                    return;
                }
                // Each part is (value × 1000 / frequency) / base, or 0 when the base is 0. For
                // example, read 20,000, frequency 10,000,000 and base 2 give (20,000,000 /
                // 10,000,000) / 2 = 1.0.
                double readLatency = (avgDisksecPerReadBase.doubleValue() == 0.0 ? 0.0 : 
                                            ((avgDisksecPerRead *1000) / frequency_PerfTime) / avgDisksecPerReadBase);
                double writeLatency = (avgDisksecPerWriteBase.doubleValue() == 0.0 ? 0.0 : 
                                            ( (avgDisksecPerWrite *1000) / frequency_PerfTime) / avgDisksecPerWriteBase);
                double transferLatency = (avgDisksecPerTransBase.doubleValue() == 0.0 ? 0.0 : 
                                            ((avgDisksecPerTrans * 1000) / frequency_PerfTime ) / avgDisksecPerTransBase);
                
                latency = readLatency + writeLatency + transferLatency;
                
                // Numeric type 3 keeps the double. Any other type truncates to long, so 1.9
                // becomes 1.
                if(pd.getNumericType() == 3){
                    collinfo.setValue(pd, latency, instance);
                }else{
                    collinfo.setValue(pd, (long)latency, instance);
                }
                if (isWMIDebug) {
                    OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+ ":" + pd.getKey() + " - overall Latency - value "+latency, AgentLog.INFO);
                }
            }catch(Exception ex){
                ex.printStackTrace();
                if (isWMIDebug) {
                    OpManagerLogger.printErr(AgentLog.CRITICAL, "Error :: WMIAvgDiskLatency poll failed for -" + pd.getKey() + ". With exception :", ex);
                }
            }
            return;
        }
        
        // A null result or a counter reset records an error. Otherwise the value is rounded for
        // long storage, so 42.6 becomes 43, or kept as a double for numeric type 3.
        Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
        if (evalVal == null || checkForLastValue) {
            collinfo.setErrorMessage(pd, "Null or last value received");
        } else {
            long currentValue = Math.round(evalVal.doubleValue());

            // This CPU OID is always recorded under the instance name CPU0, whatever instance was
            // passed in.
            if (pd.getPolicyName().equals("WMI-CPUUtilization") && pd.getOid().equals("CPU Utilization ProcessorInformation")) {
                instance = "CPU0";
            }
            if(pd.getNumericType() == 3){
                collinfo.setValue(pd, evalVal.doubleValue(), instance);
            }else{
                collinfo.setValue(pd, currentValue, instance);
            }
        }
    }

    /**
     * Joins the template tokens into one string. Each $-prefixed token is replaced by the row
     * value of the name after the $, with DEVICEID mapped to the DeviceID key. A missing value
     * appears as the text "null", and literal tokens keep their surrounding spaces.
     */
    private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable) {
        String variableReplacedString = "";
        for (Iterator ite = instanceExpr.iterator(); ite.hasNext();) {
            String varTok = ite.next() + "";
            if (varTok.trim().charAt(0) == '$') {
                String exactVariable = varTok.trim().substring(1);
                if (exactVariable.equals("DEVICEID")) {
                    exactVariable = "DeviceID";
                }
                varTok = stringValueTable.get(exactVariable) + "";
            }
            variableReplacedString += varTok;
        }
        return variableReplacedString;
    }

    /**
     * Keeps the order of the expression and keeps duplicates. It uses the evaluator's oper, not
     * this class's oper, to skip operators.
     */
    private ArrayList getVariables(Vector postFixVect) {
        ArrayList variables = new ArrayList();
        for (Enumeration enu = postFixVect.elements(); enu.hasMoreElements();) {
            String ele = (String) enu.nextElement();
            if (isNumber(ele)) {
                continue;
            }
            if (ee.oper(ele)) {
                continue;
            }
            if (unary_oper(ele)) {
                continue;
            }
            if (ele.startsWith("$")) {
                continue;
            }
            variables.add(ele);
        }
        return variables;
    }

    /**
     * Splits on '+'. StringTokenizer drops empty pieces, so "$Name+ - +$DeviceID" gives "$Name", "
     * - " and "$DeviceID".
     */
    private ArrayList getStringExpressionAsArrayList(String strExpr) {
        ArrayList exprTokens = new ArrayList();
        StringTokenizer varToks = new StringTokenizer(strExpr, "+");
        while (varToks.hasMoreTokens()) {
            String varTok = varToks.nextToken();
            exprTokens.add(varTok);
        }
        return exprTokens;
    }

    /**
     * Appends each $-prefixed token, with its $ removed, to src so template variables are also
     * looked up in the collected rows. Duplicates are not filtered.
     */
    private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {
        for (Iterator ite = toBeMerged.iterator(); ite.hasNext();) {
            String varTok = (ite.next() + "").trim();
            if (varTok.charAt(0) == '$') {
                src.add(varTok.substring(1, varTok.length()));
            }
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, including "NaN", "Infinity" and exponent forms
     * such as "1e3".
     */
    private boolean isNumber(String ele) {
        try {
            Double.parseDouble(ele);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    // This method checks whether the token is a binary operator
    private boolean bi_oper(String token) {
        // Because indexOf tests for a substring, multi-character tokens such as "+-" and the empty
        // string also count as operators here.
        String validOprTokens = "+-*/^%<>|:,";
        if (validOprTokens.indexOf(token) > -1) {
            return true;
        }
        return false;
    }

    // This method identifies whether string is an unary operator
    private boolean unary_oper(String token) {
        if (token.equals("sum")) {
            return true;
        }
        return false;
    }

    // This method identifies whether string is any special operator like 'max' and 'min'
    private boolean spl_oper(String token) {
        if (token.equals("max")) {
            return true;
        }
        if (token.equals("min")) {
            return true;
        }
        return false;
    }

    /**
     * Used by handleCounter to skip operator tokens. Unlike getVariables, it does not treat "sum"
     * as an operator.
     */
    public boolean oper(String token) {
        if (bi_oper(token)) {
            return true;
        }
        if (spl_oper(token)) {
            return true;
        }
        return false;
    }

    /**
     * For a Vector, the first element is parsed. For a String, the value is parsed only if the
     * evaluator accepts it as numeric. Otherwise null is returned, which the latency code treats
     * as a missing metric.
     */
    private Double getValueFromVariablesHash(Object val) {
        if (val != null) {
            Double value = null;
            if (val instanceof Vector) {
                value = new Double((((Vector) val).elementAt(0)) + "");
            } else if (ee.isValidNumericVal((String) val)) {
                value = new Double(val + "");
            }
            return value;
        }
        return null;
    }

    /**
     * Matches each expression variable to a row column without regard to case, and keys the result
     * by the expression's own spelling. For example, the variable "FreeSpace" picks up the row key
     * "FREESPACE". Variables that the row lacks are left out, and when two columns differ only in
     * case, whichever is copied last wins.
     */
    private HashMap getVariableValueHashMap(ArrayList variableColumns, HashMap stringValueTable) {
        HashMap variableValueMap = new HashMap();
        HashMap valueMapLcase = new HashMap();
        for (Object key : stringValueTable.keySet()) {
            valueMapLcase.put(((String) key).toLowerCase(), (String) stringValueTable.get(key));
        }

        for (Iterator ite = variableColumns.iterator(); ite.hasNext();) {
            String variable = ite.next() + "";
            String wmiValue = (String) valueMapLcase.get(variable.toLowerCase());
            if (wmiValue != null) {
                variableValueMap.put(variable, wmiValue);
            }
        }
        return variableValueMap;
    }

    /**
     * Returns null for null or empty input. Otherwise each row becomes a Vector of its values
     * ordered by column name through a TreeMap, so {Name, IDProcess} yields the IDProcess value
     * first.
     */
    private Vector convertAgentDataIntoVector(List data) {
        if (data != null && !data.isEmpty()) {
            Vector vec = new Vector();
            Vector valSet;
            Map rowMap;
            for (int i = 0; i < data.size(); i++) {
                rowMap = new TreeMap();
                rowMap.putAll((HashMap) data.get(i));
                valSet = new Vector();
                valSet.addAll(rowMap.values());
                vec.addElement(valSet);
            }
            return vec;
        }
        return null;
    }
    
    public static boolean isWMIDebug() {
        return isWMIDebug;
    }

    public static void setWMIDebug(boolean isWMIDebug) {
        AgentWMIProvider.isWMIDebug = isWMIDebug;
    }
    
    /**
     * Returns a clone so that each caller formats on its own copy instead of sharing the static
     * formatter.
     */
    public static SimpleDateFormat getWmiDebugDateFormat() {
        return (SimpleDateFormat) wmiDebugDateFormat.clone();
    }

}
