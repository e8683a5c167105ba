/*
 * Keeps the server-side records of monitoring agents and dispatches their data files. Static
 * methods read and update the agent, mapping and managed-object tables. The singleton routes each
 * incoming zip to a per-agent zip worker, whose processZipData extracts it and queues each text
 * file to a per-agent text worker; that worker runs processData and processJSONString to hand the
 * parsed JSON to the process, service, file-monitor or WMI stores. Agent-to-thread maps and
 * round-robin name counters are static state shared by the synchronized queueing methods, and the
 * constructor run by getInstance sets the pool limits. Other helpers build WMI queries, page lists
 * and handle deletion.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.NTServicesPoller;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentWMIProvider;
import com.calvodex.opmanager.agent.WMIDataHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.zoho.toolkit.commons.archive.Entry;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import com.zoho.toolkit.commons.archive.ZipExtract;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Utility class helps us in fetching Agent Availability Details
 * 
 */
public class AgentDetailsUtil {

    /**
     * Single shared instance, created on the first getInstance call. The worker threads reach
     * processData and processZipData through getInstance, so every queue and worker uses this one
     * object and its synchronized methods.
     */
    private static AgentDetailsUtil utilInstance = null;

    /**
     * Created once in the static block below. getWMIQueriesForDevice and
     * deviceSpecificWMIMonitorList both call its convert_toPostFix on each stored WMI expression
     * before extracting the variable columns.
     */
    public static ExpressionEvaluator ee = null;

    static {
        // Initialising ExpressionEvaluator here
        ee = new ExpressionEvaluator();
    }

    /**
     * Synchronized so that concurrent first callers cannot build two instances. Building the
     * instance also runs the constructor, which applies the conf-file thread limits to the static
     * counts. Until the first call, the queueing code uses the default of 10 threads per pool.
     */
    public static synchronized AgentDetailsUtil getInstance() {

        if (utilInstance == null) {

            utilInstance = new AgentDetailsUtil();
        }

        return utilInstance;
    }

    PollAPI pollAPI = null;

    /**
     * Reads thread-pool sizes from the conf file. A value is applied only when it is an Integer
     * strictly inside the allowed window; otherwise the default of 10 stays. For example,
     * DATACOLLECTION_AGENT=25 gives 25 normal workers, while 5 or 70 leave 10.
     */
    private AgentDetailsUtil() {

        try {
            // data processing thread counts can be raised from the conf file
            Properties threadsconf = OpmCommonUtil.getInstance().readTheConfFile();
            // The cast assumes the conf properties hold Integer objects. A value stored as another
            // type throws ClassCastException, which the catch below absorbs, leaving the counts
            // not yet set at their defaults.
            Integer threadCount = (Integer) threadsconf.get("DATACOLLECTION_AGENT");

            // Normal txt and zip pools accept 11 to 60 threads.
            if (threadCount != null && threadCount > 10 && threadCount < 61) {
                dataProcessingThreadCount = threadCount;
            }

            threadCount = (Integer) threadsconf.get("DATACOLLECTION_AGENT_HUGE");

            // Huge-data pools accept 11 to 50 threads: DATACOLLECTION_AGENT_HUGE=50 is taken and
            // 51 is ignored.
            if (threadCount != null && threadCount > 10 && threadCount < 51) {
                dataProcessingThreadCountHuge = threadCount;
            }

        } catch (Exception e) {

            // Any failure while reading the conf file keeps whichever counts were already set.
            e.printStackTrace();
        }

    }

    /**
     * Returns one Properties per agent row, joining each agent to its mapping and managed object.
     * Paging is done in SQL: startIndex is the number of rows to skip and count is the page size,
     * with count 0 meaning no limit. orderBy is appended as SQL text. On MSSQL it also decides
     * which rows the skip subquery excludes.
     */
    public static Vector getListOfAgent(String orderBy, int startIndex, int count) {

        ResultSet rs = null;
        Statement stmt = null;
        Vector output = new Vector();

        try {

            StringBuffer query = new StringBuffer();
            String dbType = PureServerUtils.getDatabaseName();

            // MySQL and PostgreSQL share the plain join here and get their LIMIT clause later,
            // after the ORDER BY.
            if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql")) {

                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
            } else if (dbType.equalsIgnoreCase("mssql")) {

                // The MSSQL form has no offset clause, so the first page uses TOP count alone.
                // With count 0 the TOP prefix is left out and every row is returned.
                if (startIndex == 0) {
                    query.append("Select ").append(count != 0 ? "Top " + count : "").append(" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
                } else {
                    // Later MSSQL pages exclude the first startIndex keys with a NOT IN subquery
                    // that applies the same ordering. For startIndex 20, count 10 and orderBy
                    // FULLNAME, the subquery picks the first 20 keys by FULLNAME and the outer TOP
                    // 10 returns rows 21 to 30.
                    query.append("Select ").append(count != 0 ? "Top " + count : "").append(" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID where AgentObject.AGENTKEY NOT IN(Select Top ").append(startIndex).append(" AgentObject.AGENTKEY from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID").append(orderBy != null && !orderBy.equals("") ? " order by " + orderBy : "").append(")");
                }
            }

            // The ORDER BY goes after the join for the three supported databases. For any other
            // database name the buffer stays empty, executing it throws, and the caught exception
            // leaves the result empty.
            if ((dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("mssql")) && orderBy != null && !orderBy.equals("")) {
                query.append(" order by " + orderBy);
            }

            if (count != 0) {

                if (dbType.equalsIgnoreCase("mysql")) {
                    // The MySQL form is offset then row count, so startIndex 20 and count 10
                    // append limit 20,10.
                    query.append(" limit ").append(startIndex).append(",").append(count);
                } else if (dbType.equalsIgnoreCase("postgresql")) {
                    // PostgreSQL takes the same page as limit 10 offset 20.
                    query.append(" limit ").append(count).append(" offset ").append(startIndex);
                }
            }

            OpManagerLogger.printLog(AgentLog.DEBUG, "All Devices Query: " + query.toString());

            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query.toString());

            while (rs.next()) {

                // Columns from the LEFT JOINs are NULL for agents without a mapping or device.
                // getLong reads SQL NULL as 0, so such agents get MOID 0 and the device lookups
                // below are skipped.
                Long agentkey = rs.getLong("AGENTKEY");
                String hostName = rs.getString("HOSTNAME");
                String status = rs.getString("STATUS");
                // getStatusMessage parses STATUS with Integer.parseInt, so a NULL or non-numeric
                // status throws here. The catch then ends the loop and returns the agents gathered
                // so far.
                String statusMsg = getStatusMessage(status);
                String fullName = rs.getString("FULLNAME");
                // The in-memory time kept by AgentAvailabilityHandler is preferred.
                // getLastUpdateTimeFromCache returns 0 when the agent has no usable entry, and
                // then the stored column is used.
                Long lastUpdatedTime = getLastUpdateTimeFromCache(String.valueOf(agentkey));                                
                if ( lastUpdatedTime <= 0) {
                	lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                }                
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                Long timeDiff = rs.getLong("TIMEDIFF");
                String agentVersion = rs.getString("AGENT_VERSION");
                String agentUniqueId = rs.getString("AGENTUNIQUEID");

                Long moid = rs.getLong("MOID");
                Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");

                String mappedDeviceName = "";
                String mappedDisplayName = "";

                // Only a positive MOID names a device. A 0 from NULL, or a negative marker written
                // by removeAgentMapping or removeDeviceMapping, leaves the names empty.
                if (moid > 0) {

                    Properties mappedDeviceProps = AgentDetailsUtil.getDevicePropsFromMoid(moid);

                    if (mappedDeviceProps != null && mappedDeviceProps.size() > 0) {
                        mappedDeviceName = (String) mappedDeviceProps.get("deviceName");
                        mappedDisplayName = (String) mappedDeviceProps.get("displayName");
                    }
                }

                String defaultMappedDeviceName = "";
                String defaultMappedDeviceDispName = "";

                // Same lookup for the default mapping. getAgentList uses the default mapping as
                // the MOID when no device is currently mapped.
                if (defaultMappingId > 0) {

                    Properties defaultMappingProps = AgentDetailsUtil.getDevicePropsFromMoid(defaultMappingId);

                    if (defaultMappingProps != null && defaultMappingProps.size() > 0) {
                        defaultMappedDeviceName = (String) defaultMappingProps.get("deviceName");
                        defaultMappedDeviceDispName = (String) defaultMappingProps.get("displayName");
                    }
                }

                // Properties refuses null values. A NULL HOSTNAME, FULLNAME, AGENT_VERSION or
                // AGENTUNIQUEID therefore throws NullPointerException from the puts below and ends
                // the loop like any other error.
                Properties agentProps = new Properties();
                agentProps.put("AGENTKEY", agentkey);
                agentProps.put("HOSTNAME", hostName);
                // STATUS is reduced to a severity: raw 1, 2 and 6 become 1, 3 becomes 2, 4 becomes
                // 3, and 5, 7 or anything else becomes 5. getAgentDetails repeats the same table,
                // and handleAgentDeletion relies on 5 meaning the agent is reachable.
                String severity = "5"; 
                if(status.equals("1") || status.equals("2") || status.equals("6")){
                        severity = "1";
                }else if(status.equals("3")){
                        severity = "2";
                }else if(status.equals("4")){
                        severity = "3";
                }
                // The STATUS key therefore carries the severity, not the stored status. The
                // readable form of the stored status goes into statusMsg.
                agentProps.put("STATUS", severity);
                agentProps.put("FULLNAME", fullName);
                agentProps.put("LASTUPDATEDTIME", lastUpdatedTime);
                agentProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
                agentProps.put("TIMEDIFF", timeDiff);
                agentProps.put("type", rs.getInt("TYPE"));
                agentProps.put("AGENT_VERSION", agentVersion);
                agentProps.put("AGENTUNIQUEID", agentUniqueId);

                agentProps.put("MOID", moid);
                // Device names are forced to String by concatenation while MOID stays a Long.
                // DEFAULTMAPPINGID below is stored as a String, unlike MOID.
                agentProps.put("mappedDeviceName", "" + mappedDeviceName);
                agentProps.put("mappedDisplayName", "" + mappedDisplayName);

                agentProps.put("DEFAULTMAPPINGID", "" + defaultMappingId);
                agentProps.put("defaultMappedDeviceName", "" + defaultMappedDeviceName);
                agentProps.put("defaultMappedDeviceDispName", "" + defaultMappedDeviceDispName);
                agentProps.put("statusMsg", ""+statusMsg);

                output.add(agentProps);
            }

        } catch (Exception e) {

            // Errors are only printed. The caller gets the rows collected before the failure,
            // possibly none.
            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Maps a stored agent status code to display text. The argument must be numeric: null or any
     * other text makes Integer.parseInt throw NumberFormatException to the caller. Code 5 and
     * every unknown code both read Clear.
     */
    public static String getStatusMessage(String status){

    	Integer statusCode = Integer.parseInt(status);

    	switch(statusCode){
    		case 1:
    			return "Uninstalling Agent";
    		case 2:
    			return "Device Down";
    		case 3:
    			return "Agent Down";
    		case 4:
    			return "Agent Not Communicating";
    		case 5:
    			return "Clear";
    		case 6:
                        return "Agent Crashed";
                case 7:
                        return "Agent Removal Pending";
    		default:
    			return "Clear";

    	}

    }

    /**
     * Returns the DISPLAYNAME of the managed object, or the string -1 when no row matches or the
     * query fails. The MOID is concatenated into the SQL text, so a null argument produces MOID =
     * null, which matches nothing and yields -1. A NULL display name comes back as the text null
     * because of the concatenation.
     */
    public static String getDeviceNameFromMoid(Long moid) {

        ResultSet rs1 = null;
        Statement stmt = null;

        try {

            StringBuffer query = new StringBuffer();
            String dbType = PureServerUtils.getDatabaseName();

            // Both database branches build the same statement. Other database names leave the
            // query empty and fall through to -1 through the caught exception.
            if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql")) {

                query.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);

            } else if (dbType.equalsIgnoreCase("mssql")) {

                query.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);
            }

            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            rs1 = stmt.executeQuery(query.toString());

            while (rs1.next()) {

                // The first row is returned at once; the finally block still closes the result set
                // and the statement.
                return "" + rs1.getString("DISPLAYNAME");
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs1 != null) {
                    rs1.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "-1";
    }

    /**
     * Looks up a device MOID by exact NAME and returns it as text, or -1 when there is no match or
     * the query fails. processJSONString and handleAgentDeletion test for that -1 sentinel.
     */
    public static String getMOIDFromDeviceName(String name) {

        ResultSet rs1 = null;
        PreparedStatement stmt = null;

        try {

            StringBuffer query = new StringBuffer();
            query.append("select MOID from ManagedObject WHERE NAME = ?");

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            stmt.setString(1, name);

            rs1 = stmt.executeQuery();

            while (rs1.next()) {

                return "" + rs1.getString("MOID");
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Closed in a separate try so that a failure closing the result set still lets the
            // statement close.
            try {
                if(stmt != null){
                	stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "-1";
    }

    /**
     * Returns displayName and deviceName for a MOID, or an empty Properties when no row matches or
     * the query fails; callers check size before reading. A NULL column makes Properties.put
     * throw, so the result can hold displayName alone when NAME is NULL.
     */
    public static Properties getDevicePropsFromMoid(Long moid) {

        Properties deviceProps = new Properties();
        ResultSet rs1 = null;
        Statement stmt = null;

        try {

            StringBuffer query = new StringBuffer();
            query.append("select * from ManagedObject WHERE MOID = " + moid);

            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            rs1 = stmt.executeQuery(query.toString());

            while (rs1.next()) {

                deviceProps.put("displayName", rs1.getString("DISPLAYNAME"));
                deviceProps.put("deviceName", rs1.getString("NAME"));
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs1 != null) {
                    rs1.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return deviceProps;

    }

    /**
     * Points the agent's mapping row at a new device MOID. Returns true once the update runs
     * without error, which does not show that a row matched. A null or empty key, or a null MOID,
     * returns false without touching the table.
     */
    public static boolean updateAgentMapping(String agentKey, Long moid) {

        boolean res = false;

        if (agentKey != null && !agentKey.equals("") && moid != null) {

            try {

                UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
                // The key is passed as the raw String here, while removeAgentMapping parses it to
                // Long first.
                updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0));
                updateAgentMap.setUpdateColumn("MOID", moid);

                DataAccess.update(updateAgentMap);

                // On a probe, the same update query object is forwarded through MonitorNotifier
                // with the fixed codes shown, so the central copy of the mapping changes too. The
                // same pattern follows every update and delete in this class.
                if(NmsUtil.isMSPProbe){
                	MonitorNotifier.sendUpdateQuery(updateAgentMap, 385, 2);
                }

                res = true;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return res;

    }

    /**
     * Returns one agent's row with camelCase keys, unlike the uppercase keys of getListOfAgent. A
     * null, empty or non-numeric key gives an empty Properties; the non-numeric case is empty
     * because Long.parseLong throws inside the try. The status key holds the severity computed
     * below, not the stored status.
     */
    public static Properties getAgentDetails(String agentKey) {

        Properties outputProps = new Properties();

        if (agentKey != null && !agentKey.equals("")) {

            ResultSet rs = null;
            PreparedStatement stmt = null;

            try {

                StringBuffer query = new StringBuffer();
                // The LEFT JOIN keeps agents without a mapping row. Their MOID and
                // DEFAULTMAPPINGID read as 0, and the name lookups are skipped.
                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID WHERE AgentObject.AGENTKEY=?");

                stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());

                stmt.setLong(1, Long.parseLong(agentKey));

                rs = stmt.executeQuery();

                // If more than one mapping row joins, each later row overwrites the earlier
                // values, so the last row wins.
                while (rs.next()) {

                    outputProps.put("agentKey", agentKey);
                    outputProps.put("hostName", rs.getString("HOSTNAME"));
                    String status = rs.getString("STATUS");
                    String severity = "5";
                    if(status.equals("1") || status.equals("2") || status.equals("6")){
                    	severity = "1";
                    }else if(status.equals("3")){
                    	severity = "2";
                    }else if(status.equals("4")){
                    	severity = "3";
                    }
                    // handleAgentDeletion reads this value and treats 5 as an agent that is up,
                    // which covers stored statuses 5 and 7 and unknown codes.
                    outputProps.put("status", severity);
                    outputProps.put("statusMsg", ""+getStatusMessage(rs.getString("STATUS")));

                    outputProps.put("fullName", rs.getString("FULLNAME"));
                    
                    // As in getListOfAgent, the cached time replaces the stored one when it is
                    // positive.
                    long lastUpdatedTime = getLastUpdateTimeFromCache(agentKey);
                    if ( lastUpdatedTime <= 0) {
                    	lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                    }         

                    outputProps.put("lastUpdatedTime", lastUpdatedTime);
                    
                    String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                    outputProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
                    
                    outputProps.put("timeDiff", rs.getLong("TIMEDIFF"));

                    outputProps.put("isMasterAgent", rs.getString("ISMASTERAGENT"));

                    outputProps.put("agentVersion", rs.getString("AGENT_VERSION"));
                    outputProps.put("agentUniqueId", rs.getString("AGENTUNIQUEID"));
                    outputProps.put("type", rs.getInt("TYPE"));

                    Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");
                    String defaultMappingDeviceDispName = "";
                    String defaultMappingDeviceName = "";

                    if (defaultMappingId > 0) {

                        Properties defaultMappingProps = AgentDetailsUtil.getDevicePropsFromMoid(defaultMappingId);

                        if (defaultMappingProps != null && defaultMappingProps.size() > 0) {

                            defaultMappingDeviceName = (String) defaultMappingProps.get("deviceName");
                            defaultMappingDeviceDispName = (String) defaultMappingProps.get("displayName");
                        }
                    }

                    Long moId = rs.getLong("MOID");
                    String moIdDeviceName = "";
                    String moIdDisplayName = "";

                    if (moId > 0) {

                        Properties moIdProps = AgentDetailsUtil.getDevicePropsFromMoid(moId);

                        if (moIdProps != null && moIdProps.size() > 0) {

                            moIdDeviceName = (String) moIdProps.get("deviceName");
                            moIdDisplayName = (String) moIdProps.get("displayName");
                        }
                    }

                    outputProps.put("moId", moId);
                    outputProps.put("moIdDeviceName", "" + moIdDeviceName);
                    outputProps.put("moIdDisplayName", "" + moIdDisplayName);

                    outputProps.put("defaultMappingId", defaultMappingId);
                    outputProps.put("defaultMappingDeviceName", "" + defaultMappingDeviceName);
                    outputProps.put("defaultMappingDeviceDispName", "" + defaultMappingDeviceDispName);
                }

            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                try {
                	if(stmt != null){
                		stmt.close();
                	}
                	
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
        }

        return outputProps;
    }

    /**
     * To get session ID of particular agent from AgentObject table using agentKey
     */
    public static String getAgentSessionId(String agentKey) {
        // Returns the empty string when no AgentObject row matches or the lookup fails; otherwise
        // returns the first row's AGENTSESSIONID, cast to String.
        String sessionId = "";

        try {
            Criteria criteria = new Criteria(new Column ("AgentObject", "AGENTKEY"), agentKey, 0) ;
            DataObject dObj  = DataAccess.get("AgentObject", criteria) ;

            if ( dObj!= null && !dObj.isEmpty () )
            {
                sessionId = (String)dObj.getRow("AgentObject").get("AGENTSESSIONID");
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }

        return sessionId;
    }

    /**
     * Lists agents whose mapping MOID is negative, that is, agents with no device mapped, as agent
     * key to host name. The LinkedHashMap keeps the FULLNAME order of the query.
     */
    public static Map getNotMappedAgentList() {

        Map devicesMap = new LinkedHashMap();

        ResultSet rs = null;

        String wmiDevQry = new String("select * from AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY=AgentVsMOMappings.AGENTID and MOID < 0 ORDER BY FULLNAME");

        int prepareStmtForWMIDevicesQueryID = 0;
        PreparedStatementWrapper psWrapperForWMIDevices = null;

        // The statement comes from the relapi prepared-statement pool, looked up by query text. It
        // must go back through returnPreparedStatement, which the finally block does even when the
        // query fails.
        prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        psWrapperForWMIDevices = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);

        try {

            PreparedStatement preparedStmt = psWrapperForWMIDevices.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next()) {

                devicesMap.put(rs.getString("AGENTKEY"), rs.getString("HOSTNAME"));
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NmsUtil.relapi.returnPreparedStatement(psWrapperForWMIDevices);
        }

        return devicesMap;
    }

    /**
     * Lists Microsoft-vendor devices that no agent maps to with a positive MOID, as MOID to
     * display name followed by the IP address in square brackets, ordered by display name.
     * getNotMappedAgentList gives the agent side of the same pairing.
     */
    public static Map getNotMappedDeviceList() {

        Map devicesMap = new LinkedHashMap();
        ResultSet rs = null;

        String wmiDevQry = new String("select MOID,DISPLAYNAME,IPADDRESS from ManagedObject join TopoObject on ManagedObject.NAME=TopoObject.NAME join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID and MOID NOT IN (select MOID from AgentVsMOMappings where MOID>0) where VENDORDETAILS.NAME='Microsoft' order by DISPLAYNAME");

        int prepareStmtForWMIDevicesQueryID = 0;
        PreparedStatementWrapper psWrapperForWMIDevices = null;

        prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        psWrapperForWMIDevices = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);

        try {

            PreparedStatement preparedStmt = psWrapperForWMIDevices.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next()) {

                devicesMap.put(rs.getString("MOID"), rs.getString("DISPLAYNAME") + "[" + rs.getString("IPADDRESS") + "]");
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NmsUtil.relapi.returnPreparedStatement(psWrapperForWMIDevices);
        }

        return devicesMap;
    }

    /**
     * Computes 1-based paging values for totalCount items shown limit per page. For totalCount 45,
     * limit 10 and currentPage 3: maxPages is 45/10 = 4, plus 1 for the remainder, so 5. Page 3 is
     * a middle page, giving previousPage 2, nextPage 4, startLimit 21 and endLimit 30. A
     * previousPage or nextPage of 0 means there is no such page.
     */
    public static Properties getPageParameters(int totalCount, int limit, int currentPage) {

        Properties pageParams = new Properties();

        // An empty list reports page 0 of 0 with all limits 0.
        if (totalCount == 0) {

            pageParams.put("currentPage", 0);
            pageParams.put("NoOfPages", 0);
            pageParams.put("totalCount", 0);
            pageParams.put("previousPage", 0);
            pageParams.put("nextPage", 0);
            pageParams.put("startLimit", 0);
            pageParams.put("endLimit", 0);

        } else {

            pageParams.put("totalCount", totalCount);

            int maxPages = 1;
            int previousPage = 0;
            int nextPage = 0;

            // Page 0 is read as the first page.
            if (currentPage == 0) {
                currentPage = 1;
            }

            int startLimit = 0;
            int endLimit = 0;

            // limit must be positive here. With limit 0, any non-zero totalCount enters this
            // branch and the division throws ArithmeticException.
            if (totalCount > limit) {

                maxPages = (totalCount / limit);

                if (totalCount % limit != 0) {
                    maxPages++;
                }

                // A requested page past the end is clamped to the last page: asking for page 9 in
                // the 45-item example shows page 5.
                if (currentPage > maxPages) {
                    currentPage = maxPages;
                }

                // The first page has no previous page and covers items 1 to limit.
                if (currentPage == 1) {

                    nextPage = (currentPage + 1);

                    startLimit = 1;
                    endLimit = limit;

                } else if (currentPage == maxPages) {

                    // On the last page, previousPage is one less and the range ends at totalCount.
                    // Page 5 of 45 items covers 41 to 45, with nextPage 0.
                    previousPage = (currentPage - 1);

                    startLimit = ((previousPage) * limit) + 1;
                    endLimit = totalCount;

                } else {

                    // Middle pages have both neighbours and a full range of limit items.
                    previousPage = (currentPage - 1);
                    nextPage = (currentPage + 1);

                    startLimit = ((previousPage) * limit) + 1;
                    endLimit = startLimit + limit - 1;
                }

            } else {

                // Everything fits on one page, so any requested page becomes page 1 and NoOfPages
                // stays 1.
                currentPage = 1;
                startLimit = 1;
                endLimit = totalCount;
            }

            pageParams.put("currentPage", currentPage);
            pageParams.put("NoOfPages", maxPages);
            pageParams.put("previousPage", previousPage);
            pageParams.put("nextPage", nextPage);
            pageParams.put("startLimit", startLimit);
            pageParams.put("endLimit", endLimit);
        }
        return pageParams;
    }

    /**
     * Filled by getUpgradeVersion from the agent version properties file on the first successful
     * read. It stays null after a failed read, so the next call tries again.
     */
    private static String upgradeVersion = null;
    /**
     * Built lazily by processZipData when the first zip with an agent password arrives, then
     * reused for every later archive check and extraction.
     */
    private static ZipArchiver archiver = null;

    /**
     * Upper bounds for the normal and huge-data worker pools. Both default to 10 and may be raised
     * by the constructor. Each txt and zip pool is capped separately by the matching count.
     */
    private static int dataProcessingThreadCount = 10;
    private static int dataProcessingThreadCountHuge = 10;

    /**
     * Agent to text file dumper thread mapping and the thread cache
     */
    private static Map agentVsThreadNameMappingTxt = new LinkedHashMap();
    /**
     * Maps thread name to running worker for normal txt files; its size decides whether a new
     * worker may be started. agentVsThreadNameMappingTxt above pins each agent key to one thread
     * name, so one thread processes all of an agent's txt files in the order they were queued.
     */
    private static Map dumperThreadCacheTxt = new LinkedHashMap();
    /**
     * Round-robin counter that numbers txt thread names, advanced only by getFDThreadIdTxt.
     */
    private static int fDThreadIdTxt = 0;

    /**
     * Returns the next number from 1 to dataProcessingThreadCount, wrapping back to 1; with a
     * count of 3 the calls return 1, 2, 3, 1, 2. The first count calls create threads named _1 to
     * _count. Once the pool is full, each later number names a thread that already exists, and the
     * queueing code uses it to spread new agents over those threads.
     */
    private synchronized int getFDThreadIdTxt() {

        if (fDThreadIdTxt < dataProcessingThreadCount) {
            ++fDThreadIdTxt;
        } else {
            fDThreadIdTxt = 1;
        }

        return fDThreadIdTxt;
    }

    /**
     * Same agent and thread maps for the huge-data txt pool; clearFileDumperThdsTxtHuge empties
     * both.
     */
    private static Map agentVsThreadNameMappingTxtHuge = new LinkedHashMap();
    private static Map dumperThreadCacheTxtHuge = new LinkedHashMap();
    private static int fDThreadIdTxtHuge = 0;

    /**
     * Cycles from 1 to dataProcessingThreadCountHuge for huge txt thread names, exactly like
     * getFDThreadIdTxt.
     */
    private synchronized int getFDThreadIdTxtHuge() {

        if (fDThreadIdTxtHuge < dataProcessingThreadCountHuge) {
            ++fDThreadIdTxtHuge;
        } else {
            fDThreadIdTxtHuge = 1;
        }

        return fDThreadIdTxtHuge;
    }

    /**
     * Agent and thread maps for the normal zip pool, used by addZipFilesInThreadQueue in the same
     * way as the txt maps.
     */
    private static Map agentVsThreadNameMappingZip = new LinkedHashMap();
    private static Map dumperThreadCacheZip = new LinkedHashMap();
    private static int fDThreadIdZip = 0;

    /**
     * Round-robin numbering for normal zip thread names, bounded by dataProcessingThreadCount.
     */
    private synchronized int getFDThreadIdZip() {

        if (fDThreadIdZip < dataProcessingThreadCount) {
            ++fDThreadIdZip;
        } else {
            fDThreadIdZip = 1;
        }

        return fDThreadIdZip;
    }

    /**
     * Agent and thread maps for the huge-data zip pool; clearFileDumperThdsZipHuge empties both.
     */
    private static Map agentVsThreadNameMappingZipHuge = new LinkedHashMap();
    private static Map dumperThreadCacheZipHuge = new LinkedHashMap();
    private static int fDThreadIdZipHuge = 0;

    /**
     * Round-robin numbering for huge zip thread names, bounded by dataProcessingThreadCountHuge.
     */
    private synchronized int getFDThreadIdZipHuge() {

        if (fDThreadIdZipHuge < dataProcessingThreadCountHuge) {
            ++fDThreadIdZipHuge;
        } else {
            fDThreadIdZipHuge = 1;
        }

        return fDThreadIdZipHuge;
    }

    /**
     * Method used to add the incoming zip files to the data processing queue that is mapped to files of each agent.
     */
    public synchronized void addZipFilesInThreadQueue(String canonicalfileName, boolean isBulkData) {

        try {
            // The queued counter rises on every call. Files rejected below are counted again as
            // failures.
            AgentDataProcessor.filesInQueue_zip++;

            // Only .zip names are accepted, and the agent key is the second-to-last
            // underscore-separated part of the full path. For a name ending in data_1203_17.zip,
            // the parts end with 1203 and 17.zip, giving key 1203. A name with no underscore makes
            // the index -1 and throws; the catch counts it as a failure without deleting the file.
            if (canonicalfileName.endsWith(".zip")) {

                String[] splitList = canonicalfileName.split("_");
                String agentKey = splitList[splitList.length - 2];

                // split never yields null, so the isNumber test is what rejects names whose key
                // part is not numeric.
                if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {

                    // The huge pool is used only when the caller marks the data as bulk and the
                    // huge-data processor is switched on; otherwise bulk files go to the normal
                    // pool.
                    if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {

                        String threadName = (String) agentVsThreadNameMappingZipHuge.get(agentKey);

                        FileDumperThreadZipHuge thread = null;

                        // A new worker starts only for an agent with no thread yet and only while
                        // the pool is below its cap. The file is queued before start, so the first
                        // pass of run finds it without waiting for a notify.
                        if (threadName == null && dumperThreadCacheZipHuge.size() < dataProcessingThreadCountHuge) {

                            thread = new FileDumperThreadZipHuge("OPMAgent_FileDumperThreadZipHuge_" + getFDThreadIdZipHuge());

                            thread.addToFilesList(canonicalfileName);

                            // Recording the name in both maps sends every later file of this agent
                            // to this same thread.
                            agentVsThreadNameMappingZipHuge.put(agentKey, thread.getName());
                            dumperThreadCacheZipHuge.put(thread.getName(), thread);

                            thread.start();

                        } else {

                            // For a new agent with the pool full, the agent is pinned to the next
                            // round-robin name. With a cap of 10, the eleventh agent gets thread
                            // _1, the twelfth _2, and so on.
                            if (threadName == null) {
                                // thread limit reached: map the new agent to an existing thread
                                threadName = "OPMAgent_FileDumperThreadZipHuge_" + getFDThreadIdZipHuge();
                                agentVsThreadNameMappingZipHuge.put(agentKey, threadName);
                            }

                            thread = (FileDumperThreadZipHuge) dumperThreadCacheZipHuge.get(threadName);

                            // The queue is lock-free, so adding needs no monitor. The notify that
                            // follows wakes the worker if it is parked.
                            thread.addToFilesList(canonicalfileName);

                            // Notifying under the same monitor the worker waits on avoids a lost
                            // wakeup. The worker re-checks the queue while holding that monitor,
                            // so either it sees this file before waiting or it is already waiting
                            // when notifyAll runs.
                            synchronized (thread.waitForFilesToAdd) {
                                thread.waitForFilesToAdd.notifyAll();
                            }
                        }

                    } else {

                    	// The normal zip pool follows the same rules as the huge pool but is
                    	// capped by dataProcessingThreadCount.
                    	String threadName = (String) agentVsThreadNameMappingZip.get(agentKey);

                        FileDumperThreadZip thread = null;

                        if (threadName == null && dumperThreadCacheZip.size() < dataProcessingThreadCount) {

                            thread = new FileDumperThreadZip("OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip());

                            thread.addToFilesList(canonicalfileName);

                            agentVsThreadNameMappingZip.put(agentKey, thread.getName());
                            dumperThreadCacheZip.put(thread.getName(), thread);

                            thread.start();

                        } else {

                            if (threadName == null) {
                                // thread limit reached: map the new agent to an existing thread
                                threadName = "OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip();
                                agentVsThreadNameMappingZip.put(agentKey, threadName);
                            }

                            thread = (FileDumperThreadZip) dumperThreadCacheZip.get(threadName);

                            thread.addToFilesList(canonicalfileName);

                            synchronized (thread.waitForFilesToAdd) {
                                thread.waitForFilesToAdd.notifyAll();
                            }
                        }
                    }

                } else {

                    // A non-numeric agent key is counted as failed and logged, and the file is
                    // deleted so it is not picked up again.
                    AgentDataProcessor.processingFailedCount_zip++;

                    AgentLogger.printLog(AgentLog.CRITICAL, "[addZipFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");

                    new File(canonicalfileName).delete();
                }

            } else {

                // Any name not ending in .zip is treated the same way and deleted.
                AgentDataProcessor.processingFailedCount_zip++;

                AgentLogger.printLog(AgentLog.CRITICAL, "[addZipFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");

                new File(canonicalfileName).delete();
            }

        } catch (Exception e) {

            // An exception is counted and logged, but the file stays on disk.
            AgentDataProcessor.processingFailedCount_zip++;

            AgentLogger.printErr(AgentLog.CRITICAL, "[addZipFilesInThreadQueue]:: Exception occured while adding zip files to data processing thread queue for file " + canonicalfileName);
        }

    }

    /**
     * Extracts an agent zip and queues its text files; returns true only when the archive was
     * fully handled and deleted. The file is first moved into the extracted directory, then the
     * agent's zip password is read from the cache. A plain zip is read with java.util.zip, and
     * only its .txt entries are written out. An encrypted zip is checked against the password and
     * then extracted whole. Every failure path deletes the zip, except a missing password or a
     * failed move: both return false and leave it.
     */
    public boolean processZipData(String fileName, boolean isBulkData) {
        String fileToUnzip = null;
        File fileToUnzipFile = null;
        ZipFile zipfile = null;
        boolean unencryptedZipFile = false;
        boolean fileProcessed = false;

        try {

            // moveFiles returns the canonical path inside the extracted directory, or the original
            // path when the rename fails. It returns null only on an exception.
            fileToUnzip = moveFiles(fileName);

            if (fileToUnzip != null) {

                fileToUnzipFile = new File(fileToUnzip);

                // The move keeps the file name, so the agent key sits in the same second-to-last
                // position that addZipFilesInThreadQueue checked.
                String[] splitList = fileToUnzip.split("_");
                String agentKeyInZip = splitList[splitList.length - 2];

                // The per-agent password in the cache decides whether the file may be read at all.
                // A null or empty value means no key has been issued for this agent.
                String AgentZipPassword = (String) ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKeyInZip);

                if (AgentZipPassword != null && !AgentZipPassword.equals("")) {
                    
                    // Both the move and the extraction use this directory.
                    // canonicalDestinationFilepath is its canonical form, which the plain-zip
                    // unzip uses as its base.
                    String filePath = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted";
                    String canonicalDestinationFilepath = new File(filePath).getCanonicalPath();

                    Path fileToUnzipPath = fileToUnzipFile.toPath();
                    Vector archiveContents = new Vector();

                    ArrayList<Entry> archiveContentsList = null;

                    // Created once and kept in the static field for later archives.
                    if (archiver == null) {
                        archiver = Zip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
                    }

                    // Whether the archive as a whole is encrypted selects the branch below.
                    if (!archiver.isEncrypted(fileToUnzipPath)) {
                        unencryptedZipFile = true;
                    }

                    if (unencryptedZipFile) {

                        // Plain zips are accepted only from agents whose version is known and
                        // below the numeric limit in the condition. An unknown version, or one at
                        // or above the limit, gets the zip deleted and false returned. A version
                        // string that is not a number throws NumberFormatException, and the outer
                        // catch deletes the file.
                        String agentVersion = AgentConstants.agentKeyVsVersion.get(agentKeyInZip);

                        if (agentVersion == null || (Long.parseLong(agentVersion) >= 9186L)) {
                            AgentLogger.printLog(AgentLog.CRITICAL, "[Data collection]:: Basic zipfile data process is not allowed for this agent " + agentKeyInZip + " AgentVersion::" + agentVersion);
                            fileToUnzipFile.delete();
                            return fileProcessed;
                        }

                        // Entry names are only collected here; each .txt entry is written out
                        // inside the loop below.
                        zipfile = new ZipFile(fileToUnzip);

                        Enumeration en = zipfile.entries();

                        while (en.hasMoreElements()) {
                            archiveContents.addElement(((ZipEntry) en.nextElement()).getName());
                        }

                    } else {// file is encrypted

                        // A wrong password deletes the archive and returns false.
                        if (!archiver.isPasswordCorrect(fileToUnzipPath, AgentZipPassword.toCharArray())) {
                            AgentLogger.printLog(AgentLog.CRITICAL, "[Data collection]:: The provided Zip Key is invalid for the file " + fileName + " and hence skipping file Process!!!");
                            fileToUnzipFile.delete();
                            return fileProcessed;
                        }

                        // Only encrypted entries are listed for queueing. An unencrypted entry
                        // inside an encrypted archive is logged and never queued.
                        archiveContentsList = (ArrayList) archiver.getArchiveEntries(fileToUnzipPath);

                        for (int arc = 0; arc < archiveContentsList.size(); arc++) {

                            if (archiveContentsList.get(arc).isEncrypted()) {
                                archiveContents.addElement(archiveContentsList.get(arc).entryName());
                            } else {
                                AgentLogger.printLog(AgentLog.CRITICAL, "[Data collection]:: The provided file " + archiveContentsList.get(arc).entryName() + " under the zip " + fileName + " is not encrypted and hence skipping file Process!!!");
                            }
                        }

                        // The whole archive is extracted once, before the loop, so for encrypted
                        // archives the loop only needs to queue files that now exist.
                        unzipWithPassword(fileToUnzipPath, filePath, AgentZipPassword, archiver);
                    }

                    for (int i = 0; i < archiveContents.size(); i++) {
                        String fileToLoad = (String) archiveContents.get(i);

                        File txtFile = new File(filePath + File.separator + fileToLoad);

                        String canonicalDestinationFile = txtFile.getCanonicalPath();

                        // Each entry name is resolved under the extraction directory, and its
                        // canonical path must lie inside the server.home directory. An entry that
                        // resolves outside throws, which ends the loop and sends the whole archive
                        // to the outer catch, where it is deleted and false is returned.
                        if (!canonicalDestinationFile.startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                            throw new Exception("Zip Entry name is outside of the target directory: " + fileToLoad);
                        }

                        try {

                            // Plain archives skip non-.txt entries and write each .txt entry now.
                            // Encrypted archives were already extracted above.
                            if (unencryptedZipFile) {

                                if (!fileToLoad.endsWith(".txt")) {
                                    continue;
                                }

                                unzip(zipfile, new ZipEntry(fileToLoad), canonicalDestinationFilepath);
                            }

                            // unzip prints and swallows its own errors, so this existence check is
                            // what keeps a failed extraction from being queued.
                            if (txtFile.exists()) {
                                addTxtFilesInThreadQueue(canonicalDestinationFile, isBulkData);
                            }

                        } catch (Exception ex) {

                            // A failure on one entry removes that entry's partial output, and the
                            // loop moves on to the next entry.
                            if (txtFile.exists()) {
                                txtFile.delete();
                            }

                            ex.printStackTrace();
                        }
                    }

                    // The java.util.zip handle is closed before the archive file is deleted.
                    if (unencryptedZipFile && zipfile != null) {
                        zipfile.close();
                    }

                    // true is returned even if some entries were skipped or failed individually.
                    fileProcessed = true;

                    fileToUnzipFile.delete();

                    return fileProcessed;

                }

                // Reached when the agent has no zip password; the moved file is left in the
                // extracted directory.
                AgentLogger.printErr(AgentLog.CRITICAL, "[Data collection]:: File Operation Skipped, since zip key is not generated for this agent :: " + agentKeyInZip);
                return fileProcessed;
            }

            // Reached only when moveFiles failed and returned null.
            return fileProcessed;

        } catch (Exception e) {

            // On any exception, the zip handle is closed, the archive deleted and false returned,
            // so the worker counts the file as failed.
            e.printStackTrace();

            try {
                if (unencryptedZipFile && zipfile != null) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }

            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }

            return fileProcessed;

        } catch (Throwable t) {

            // Errors such as running out of memory while reading entries into byte arrays get the
            // same cleanup.
            t.printStackTrace();

            try {
                if (unencryptedZipFile && zipfile != null) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }

            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }

            return fileProcessed;
        }

    }

    /**
     * Method used to add the incoming text files to the data processing queue that is mapped to files of each agent.
     */
    public synchronized void addTxtFilesInThreadQueue(String canonicalfileName, boolean isBulkData) {

        try {
            // As for zips, every call raises the queued count, and rejected files are also counted
            // as failures.
            AgentDataProcessor.filesInQueue_txt++;

            if (canonicalfileName.endsWith(".txt")) {

                // The agent key is normally the second-to-last underscore-separated part of the
                // path.
                String[] splitList = canonicalfileName.split("_");
                String agentKey = splitList[splitList.length - 2];

                // File-monitor files carry an extra FILEMTR part before the last one, so the key
                // moves one place left. For a name ending in out_1203_FILEMTR_5.txt, the
                // second-to-last part is FILEMTR and the key becomes 1203.
                if ("FILEMTR".equals(agentKey)) {
                    agentKey = splitList[splitList.length - 3];
                }

                if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {

                    // Bulk files use the huge pool only when the huge-data processor is switched
                    // on.
                    if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {
                        // huge data processing
                        String threadName = (String) agentVsThreadNameMappingTxtHuge.get(agentKey);

                        FileDumperThreadTxtHuge thread = null;

                        // A new worker starts when this agent has none and the pool is below its
                        // cap; the file goes into its queue before start.
                        if (threadName == null && dumperThreadCacheTxtHuge.size() < dataProcessingThreadCountHuge) {

                            thread = new FileDumperThreadTxtHuge("OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge());

                            thread.addToFilesList(canonicalfileName);

                            agentVsThreadNameMappingTxtHuge.put(agentKey, thread.getName());
                            dumperThreadCacheTxtHuge.put(thread.getName(), thread);

                            thread.start();

                        } else {

                            // With the pool full, the new agent is pinned to the next round-robin
                            // thread name, which names a worker already in the cache.
                            if (threadName == null) {
                                // thread limit reached: map the new agent to an existing thread
                                threadName = "OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge();
                                agentVsThreadNameMappingTxtHuge.put(agentKey, threadName);
                            }

                            thread = (FileDumperThreadTxtHuge) dumperThreadCacheTxtHuge.get(threadName);

                            thread.addToFilesList(canonicalfileName);

                            // Notified under the worker's monitor, as in addZipFilesInThreadQueue,
                            // so the wakeup cannot be missed.
                            synchronized (thread.waitForFilesToAdd) {
                                thread.waitForFilesToAdd.notifyAll();
                            }
                        }

                    } else {
                        // normal data processing
                        String threadName = (String) agentVsThreadNameMappingTxt.get(agentKey);

                        FileDumperThreadTxt thread = null;

                        // The normal pool is capped by dataProcessingThreadCount. Once an agent
                        // has a thread name, all its files keep going to that thread.
                        if (threadName == null && dumperThreadCacheTxt.size() < dataProcessingThreadCount) {

                            thread = new FileDumperThreadTxt("OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt());

                            thread.addToFilesList(canonicalfileName);

                            agentVsThreadNameMappingTxt.put(agentKey, thread.getName());
                            dumperThreadCacheTxt.put(thread.getName(), thread);

                            thread.start();

                        } else {

                            if (threadName == null) {
                                // thread limit reached: map the new agent to an existing thread
                                threadName = "OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt();
                                agentVsThreadNameMappingTxt.put(agentKey, threadName);
                            }

                            thread = (FileDumperThreadTxt) dumperThreadCacheTxt.get(threadName);

                            thread.addToFilesList(canonicalfileName);

                            synchronized (thread.waitForFilesToAdd) {
                                thread.waitForFilesToAdd.notifyAll();
                            }
                        }
                    }

                } else {

                    // A non-numeric key is counted, logged and deleted.
                    AgentDataProcessor.processingFailedCount_txt++;

                    AgentLogger.printLog(AgentLog.CRITICAL, "[addTxtFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");

                    new File(canonicalfileName).delete();
                }

            } else {

                // Names not ending in .txt are rejected and deleted the same way.
                AgentDataProcessor.processingFailedCount_txt++;

                AgentLogger.printLog(AgentLog.CRITICAL, "[addTxtFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");

                new File(canonicalfileName).delete();
            }

        } catch (Exception e) {

            // An exception leaves the file on disk; it is only counted and logged.
            AgentDataProcessor.processingFailedCount_txt++;

            AgentLogger.printErr(AgentLog.CRITICAL, "[addTxtFilesInThreadQueue]:: Exception occured while adding txt files to data processing thread queue for file " + canonicalfileName);
        }

    }

    /**
     * Set by clearFileDumperThdsTxtHuge. Each huge txt worker returns once its queue is empty and
     * it sees this flag. Nothing in this class sets the flag back to false, so huge txt workers
     * started later also end as soon as their queue first runs dry.
     */
    private static boolean exitThdAfterCompletion_txtHuge = false;

    /**
     * Drops every huge txt worker from the maps after logging which agents each one served. The
     * workers are not interrupted or notified here. A worker parked in wait stays parked, and a
     * busy worker finishes its queue before reaching the flag check and returning.
     */
    public void clearFileDumperThdsTxtHuge() {

        exitThdAfterCompletion_txtHuge = true;

        AgentLogger.printErr(AgentLog.CRITICAL, " Thread VS agentKeys in txt files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxtHuge));

        agentVsThreadNameMappingTxtHuge.clear();
        dumperThreadCacheTxtHuge.clear();
    }

    /**
     * Zip counterpart of exitThdAfterCompletion_txtHuge, set by clearFileDumperThdsZipHuge and
     * never reset in this class.
     */
    private static boolean exitThdAfterCompletion_zipHuge = false;

    /**
     * Raises the exit flag, then logs and clears the huge zip maps. Running workers drain their
     * queues before returning.
     */
    public void clearFileDumperThdsZipHuge() {

        exitThdAfterCompletion_zipHuge = true;

        AgentLogger.printErr(AgentLog.CRITICAL, " Thread VS agentKeys in zip files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZipHuge));

        agentVsThreadNameMappingZipHuge.clear();
        dumperThreadCacheZipHuge.clear();
    }

    /**
     * Inverts the map of agent key to thread name into thread name to a set of agent keys, for
     * logging. For entries 1203 to T_1, 1204 to T_2 and 1205 to T_1, the result maps T_1 to the
     * set of 1203 and 1205 and T_2 to the set of 1204; set order is not fixed.
     */
    private HashMap changeValuesToKeysInHashMap(Map map) {

        String value = null;
        HashMap hashMap = new HashMap();

        for (Object agentKey : map.keySet()) {

            value = (String) map.get(agentKey);

            HashSet agentKeys = hashMap.containsKey(value) ? (HashSet) hashMap.get(value) : new HashSet();

            agentKeys.add(agentKey);
            hashMap.put(value, agentKeys);
        }

        return hashMap;
    }

    /**
     * Logs only the normal txt and zip assignments; the huge pools are logged when they are
     * cleared.
     */
    public void printAgentVsThreadMap() {

        AgentLogger.printErr(AgentLog.CRITICAL, "================================================ Thread Name Vs Agents ============================================\n");

        AgentLogger.printErr(AgentLog.CRITICAL, " Thread VS agentKeys for txt files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxt));

        AgentLogger.printErr(AgentLog.CRITICAL, "============================================================================================");

        AgentLogger.printErr(AgentLog.CRITICAL, " Thread VS agentKeys in zip files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZip));

        AgentLogger.printErr(AgentLog.CRITICAL, "============================================================================================");

    }

    /**
     * Renames the file into the extracted directory under the same name, creating the directory
     * first if needed. If the rename fails, the original location is kept, so the caller gets a
     * usable canonical path unless an exception occurs, in which case the result is null.
     */
    private String moveFiles(String fileName) {
        String retFile = null;

        try {
            File inputFile = new File(fileName);
            String outputDirName = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted";
            String outputFileName = outputDirName + File.separator + inputFile.getName();

            File outputDir = new File(outputDirName);

            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            File outputFile = new File(outputFileName);
            if (!inputFile.renameTo(outputFile)) {
                outputFile = inputFile;
            }

            retFile = outputFile.getCanonicalPath();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return retFile;
    }

    /**
     * Dump the files in text/bulk files to Opmanager Database
     */
    static class FileDumperThreadTxt extends Thread {

        /**
         * Lock-free queue, so producers add without holding any monitor; only run removes items.
         */
        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        /**
         * Monitor the worker waits on when idle. Producers call notifyAll on it after adding a
         * file.
         */
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxt(String threadName) {
            super(threadName);
        }

        /**
         * Adding alone does not wake an idle worker. Callers must follow it with notifyAll on
         * waitForFilesToAdd, as the queueing methods do.
         */
        public void addToFilesList(String fileName) {

            this.filesList.add(fileName);
        }

        /**
         * Runs for the life of the process, handling one file per pass. Only this thread polls the
         * queue, so after the isEmpty check poll returns a file name.
         */
        public void run() {

            while (true) {

                try {

                    if (!this.filesList.isEmpty()) {

                        File file = new File((String) this.filesList.poll());

                        // A name whose file no longer exists is dropped without counting.
                        if (file.exists()) {

                            boolean success = AgentDetailsUtil.getInstance().processData(file);

                            if (success) {
                                AgentDataProcessor.processedFileCount_txt++;
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }

                            // The file is deleted whether processing succeeded or failed, so
                            // failed files are never retried.
                            file.delete();
                        }
                        // Loops straight back so the whole backlog is drained before the thread
                        // considers waiting.
                        continue;
                    }

                    try {
                        // The emptiness test is repeated while holding the monitor. Because
                        // producers also notify under this monitor, a file added in between cannot
                        // be missed.
                        synchronized (this.waitForFilesToAdd) {
                            if (this.filesList.isEmpty()) {
                                this.waitForFilesToAdd.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only printed and the loop continues, so interrupting
                        // does not stop the worker.
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    // Any other failure is printed, and the worker moves on to the next file.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dump the files in Huge Data text/bulk files to Opmanager Database
     */
    static class FileDumperThreadTxtHuge extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxtHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {

            this.filesList.add(fileName);
        }

        public void run() {

            while (true) {

                try {

                    if (!this.filesList.isEmpty()) {

                        // Same handling as FileDumperThreadTxt, with a debug log of each file
                        // name.
                        String fileName = (String) this.filesList.poll();

                        OpManagerLogger.printLog(AgentLog.DEBUG, "[FileDumperThreadTxtHuge] Processing the file:: " + fileName);

                        File file = new File(fileName);

                        if (file.exists()) {

                            boolean success = AgentDetailsUtil.getInstance().processData(file);

                            if (success) {
                                AgentDataProcessor.processedFileCount_txt++;
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }

                            file.delete();
                        }
                        continue;
                    }

                    // Checked only when the queue is empty, so a worker told to exit still
                    // processes everything already queued.
                    if (AgentDetailsUtil.exitThdAfterCompletion_txtHuge) {
                        return;
                    }

                    try {
                        synchronized (this.waitForFilesToAdd) {
                            if (this.filesList.isEmpty()) {
                                this.waitForFilesToAdd.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dump the data in zip files to Opmanager Database
     */
    static class FileDumperThreadZip extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZip(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {

            this.filesList.add(fileName);
        }

        public void run() {

            while (true) {

                try {

                    if (!filesList.isEmpty()) {

                        String fileName = (String) filesList.poll();

                        OpManagerLogger.printLog(AgentLog.DEBUG, "[FileDumperThreadZip] Processing the file:: " + fileName);

                        // processZipData moves, extracts and deletes the archive itself, so
                        // nothing is deleted here. Passing false sends the extracted text files to
                        // the normal txt pool.
                        if (AgentDetailsUtil.getInstance().processZipData(fileName, false)) {

                            AgentDataProcessor.processedFileCount_zip++;

                        } else {
                            AgentDataProcessor.processingFailedCount_zip++;
                        }
                        // Returns to the queue before considering a wait.
                        continue;
                    }
                    try {
                        synchronized (this.waitForFilesToAdd) {
                            if (this.filesList.isEmpty()) {
                                this.waitForFilesToAdd.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Dump the data in Huge Data zip files to Opmanager Database
     */
    static class FileDumperThreadZipHuge extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZipHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {

            this.filesList.add(fileName);
        }

        public void run() {

            while (true) {

                try {

                    if (!filesList.isEmpty()) {

                        String fileName = (String) filesList.poll();

                        OpManagerLogger.printLog(AgentLog.DEBUG, "[FileDumperThreadZipHuge] Processing the file:: " + fileName);

                        // true marks the extracted text files as bulk, so they go to the huge txt
                        // pool when that pool is enabled.
                        if (AgentDetailsUtil.getInstance().processZipData(fileName, true)) {

                            AgentDataProcessor.processedFileCount_zip++;

                        } else {
                            AgentDataProcessor.processingFailedCount_zip++;
                        }
                        continue;
                    }

                    // Exits only once the queue is empty after clearFileDumperThdsZipHuge has
                    // raised the flag.
                    if (AgentDetailsUtil.exitThdAfterCompletion_zipHuge) {
                        return;
                    }

                    try {
                        synchronized (this.waitForFilesToAdd) {
                            if (this.filesList.isEmpty()) {
                                this.waitForFilesToAdd.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts the whole archive into destinationDir with the given password, using the shared
     * archiver. The exception is printed and rethrown so that processZipData's outer catch deletes
     * the archive and returns false.
     */
    private void unzipWithPassword(Path zipFileName, String destinationDir, String password, ZipArchiver archiver) throws Exception {

        try {

            ZipExtract zipExtract = Zip.extractBuilder().archiveFile(zipFileName).destination(new File(destinationDir).toPath()).password(password).build();
            archiver.extract(zipExtract);

        } catch (Exception e) {

            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes one plain zip entry under outputDir. Directory entries are skipped, and backslashes
     * in the name become forward slashes so the containment check sees the real path. An empty or
     * blank outputDir falls back to the two-argument form, which uses the extracted directory.
     */
    private void unzip(ZipFile zf, ZipEntry entry, String outputDir) {
        BufferedInputStream zip = null;
        FileOutputStream fos = null;

        try {
            byte[] buff = null;

            if (outputDir == null || outputDir.trim().length() == 0) {
                unzip(zf, entry);
                return;
            }

            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');

                // The resolved path must start with outputDir plus a separator, so outputDir must
                // already be canonical, as processZipData passes it. An entry named ..\x.txt
                // becomes ../x.txt, resolves above outputDir and is refused; the exception is
                // printed and nothing is written.
                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();

                if (!canonicalDestinationFilepath.startsWith(outputDir + File.separator)) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }

                makeParentDirs(outputDir);
                // makeParentDirs resolves against the extracted directory, which is the outputDir
                // that processZipData passes, so nested entries get their folders before the
                // write.
                makeParentDirs(name);

                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];

                // The whole entry is read into memory before the output file is opened.
                buff = getByteArr(zip, buffer);

                zip.close();

                fos = new FileOutputStream(outputDir + File.separator + name);
                fos.write(buff);
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // The streams are normally closed already; closing them again here covers early
            // failures. A null stream throws from its close call, and that error, like any other
            // close error, is logged and ignored.
            if (zip != null || fos != null) {
                try {
                    zip.close();
                    fos.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", ex);
                }
            }
        }
    }

    /**
     * Same as the three-argument form but with the extracted directory as a fixed base; the
     * containment check compares against its canonical path.
     */
    private void unzip(ZipFile zf, ZipEntry entry) {
        BufferedInputStream zip = null;
        FileOutputStream fos = null;
        String outputDir = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted";
        
        try {
            byte[] buff = null;

            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');

                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath())) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }

                makeParentDirs(name);

                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];

                buff = getByteArr(zip, buffer);

                zip.close();

                fos = new FileOutputStream(outputDir + File.separator + name);
                fos.write(buff);
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            if (zip != null || fos != null) {
                try {
                    zip.close();
                    fos.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", ex);
                }
            }
        }
    }

    /**
     * This method gets the data in the bytes from the specified input stream.
     * 
     * @param zis The input stream
     * @param buffer The buffer
     * @return Byte array data
     *
     * @throws IOException If any error occurred
     */
    private static byte[] getByteArr(BufferedInputStream zis, byte[] buffer) throws IOException {
        // Reads in buffer-sized chunks until read returns -1 and returns all bytes read; an empty
        // entry yields an empty array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            int len = zis.read(buffer);
            if (len < 0) {
                break;
            } else {
                baos.write(buffer, 0, len);
                buffer = new byte[1024];
            }
        }

        return baos.toByteArray();
    }

    /**
     * The method to make the parent directories of the specified file.
     * 
     * @param name The name of the file
     */
    private void makeParentDirs(String name) {
        // Creates the directories for the part of name before its last forward slash, under the
        // extracted directory; for logs/day1/a.txt it creates extracted/logs/day1. A name with no
        // slash, or whose only slash comes first, needs no directory. A directory resolving
        // outside the extracted directory is refused, and the exception is printed rather than
        // thrown, so the caller still goes on to its write.
        try {
            String outputDir = PureUtils.rootDir+"agent"+File.separator+"data"+File.separator+"extracted";
            
            int index;
            if ((index = name.lastIndexOf("/")) != -1) {
                String dir = name.substring(0, index);

                if (!(dir.equals("")) && dir != null) {

                    String canonicalDestinationFilepath = new File(outputDir + File.separator + dir).getCanonicalPath();

                    if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                        throw new Exception("Zip Entry is outside of the target directory: " + name);
                    }

                    File f = new File(outputDir).toPath().resolve(dir).toFile();
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one agent data file as UTF-16LE text, turns it into a map and hands it to
     * processJSONString. Returns false on any read or parse error. Line breaks are dropped when
     * the lines are joined, so the file must hold one JSON object that does not depend on
     * newlines.
     */
    public boolean processData(File file) {
        boolean toReturn = false;

        BufferedReader reader = null;
        StringBuffer fileContent = new StringBuffer();
        Map map = null;

        try {

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));

            String line = null;

            while ((line = reader.readLine()) != null) {
                fileContent.append(new String(line.getBytes("UTF-16LE"), "UTF-16LE"));
            }

            // jsonToMap throws if the text is not a single JSON object.
            map = jsonToMap(fileContent.toString());

            // No result vector is collected on this path.
            toReturn = this.processJSONString(map, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (reader != null) {
                try {
                    reader.close();

                } catch (Exception e) {
                    OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
                }
            }
        }

        return toReturn;
    }

    /**
     * Parses the text as one JSON object and converts it recursively into HashMaps and ArrayLists.
     */
    public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {
        JSONObject json = new JSONObject(jsonStr);
        return getMap(json);
    }

    /**
     * Nested objects become maps and arrays become lists. Other values stay as org.json returns
     * them, such as Integer, Long, Boolean or JSONObject.NULL. Strings that isHTMLContentPresent
     * flags are dropped together with their key, so consumers see the key as missing.
     */
    private static Map<String, Object> getMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        String key = null;
        Object value = null;
        Iterator keysIter = json.keys();

        while (keysIter.hasNext()) {
            key = (String) keysIter.next();
            value = json.get(key);

            if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            } else if(value instanceof String && APIUtil.getInstance().isHTMLContentPresent(value.toString())){
                continue;
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Same conversion for arrays. A dropped string removes its slot and later elements shift down:
     * for three strings where only the middle one is flagged, the result holds the first and third
     * at indexes 0 and 1.
     */
    private static List getList(JSONArray json) throws Exception {
        List list = new ArrayList();
        int len = json.length();
        Object value = null;

        for (int i = 0; i < len; i++) {

            value = json.get(i);

            if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            } else if(value instanceof String && APIUtil.getInstance().isHTMLContentPresent(value.toString())){
                continue;
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Routes one parsed data map to the store for its monitor type, checking keys in a fixed
     * order: Process.Info, windows_services, mssql_services, AD_services, exchange_services,
     * FILEMONITOR, then everything else to the WMI store; the first match wins. Returns false when
     * the agent has no mapped device, a checking branch sees an error, the file monitor is
     * missing, the WMI store refuses, or an exception occurs.
     */
    public boolean processJSONString(Map map, Vector result) {

        try {

            // AGENTKEY is removed from the caller's map so it is not passed on. It must be a JSON
            // string: a numeric value parses as a Number, the cast throws, and the catch returns
            // false.
            String agentKey = (String) map.remove("AGENTKEY");

            // An agent without a device mapping, or a null or non-numeric key, gives a null name,
            // and the data is dropped.
            String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);

            if (deviceName == null || deviceName.equals("")) {
                AgentLogger.printLog(AgentLog.INFO, "[AgentDetailsUtil::processJSONString]- returned without updating the Collected data because deviceName is " + deviceName + " for agentKey " + agentKey);
                return false;
            }


            AgentLogger.printLog(AgentLog.DEBUG, "[AgentDetailsUtil::processJSONString] - Going to Process JsonData for device " + deviceName + " AgentKey::" + agentKey + " Jsondata:: " + map.toString());

            // DATACOLLECTTIME is in seconds and is scaled to milliseconds, so 120 gives 120000.
            // When it is absent, the current time is used. Like AGENTKEY, it must arrive as a
            // string.
            String dataCollectionTime = (String) map.get("DATACOLLECTTIME");
            // ACTION_TO_CALL is discarded before the map reaches any store.
            map.remove("ACTION_TO_CALL");

            long collectionTime = System.currentTimeMillis();

            if (dataCollectionTime != null) {
                collectionTime = Long.parseLong(dataCollectionTime) * 1000L;
            }

            Boolean nodataErr = false;
            // ERRORMSG is used when present, otherwise WMISTATUS. Any value other than NO ERROR,
            // in any letter case, marks the data as failed: a WMISTATUS of Access denied sets
            // nodataErr, while no message at all leaves it false.
            String errorMsg = (String) map.get("ERRORMSG");
            errorMsg = (errorMsg == null) ? (String) map.get("WMISTATUS") : errorMsg;
            if (errorMsg != null && !errorMsg.equalsIgnoreCase("NO ERROR")) {
                nodataErr = true;
            }

            Map processData = null;
            if (map.containsKey("Process.Info")) {

                if (nodataErr) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : Process.info Error:: " + errorMsg);
                    return false;
                }
                // The map is cloned so that adding deviceName does not alter the caller's map. The
                // cast to HashMap holds for maps built by jsonToMap; a map of another type throws
                // here and the method returns false.
                processData = (Map) ((HashMap) map).clone();
                processData.put("deviceName", deviceName);

                ProcessPoller.getInstance().saveProcessesdataUsingAgent(processData);
                return true;
            } else if (map.containsKey("windows_services") || (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("windows_services"))) {

                // Windows services are matched either by their own key or by MONITOR_NAME, and
                // this branch passes the data on without checking nodataErr.
                processData = (Map) ((HashMap) map).clone();
                processData.put("deviceName", deviceName);

                new NTServicesPoller().saveNTpollsUsingAgent(processData);
                return true;
            } else if (map.containsKey("mssql_services")) {

                if (nodataErr) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : mssql_services Error:: " + errorMsg);
                    return false;
                }
                // The service branches pass only the device, the time, a fixed application name
                // and the service list, not the whole map.
                processData = new HashMap();
                processData.put("deviceName", deviceName);
                processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                processData.put("applicationName", "MSSQL");
                processData.put("applicationServices", map.get("mssql_services"));

                new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                return true;
            } else if (map.containsKey("AD_services")) {

                if (nodataErr) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : AD_services Error:: " + errorMsg);
                    return false;
                }
                processData = new HashMap();
                processData.put("deviceName", deviceName);
                processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                processData.put("applicationName", "AD");
                processData.put("applicationServices", map.get("AD_services"));

                new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                return true;
            } else if (map.containsKey("exchange_services")) {

                if (nodataErr) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : exchange_services Error:: " + errorMsg);
                    return false;
                }
                processData = new HashMap();
                processData.put("deviceName", deviceName);
                processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                processData.put("applicationName", "Exchange");
                processData.put("applicationServices", map.get("exchange_services"));

                new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                return true;
            } else if (map.containsKey("FILEMONITOR")) {

                // MONITORID must be a numeric string; it is parsed to Long to find the
                // FileMonitorObject in the per-device cache.
                Map fileAttrData = (Map) map.get("FILEMONITOR");
                String monId = (String) map.get("MONITORID");

                // The cache maps device name to a map of monitor id to FileMonitorObject. On a
                // miss, the monitors are loaded from the database by MOID and kept only when not
                // empty, so devices without monitors are looked up again next time.
                Map fileMonMap = (Map) AgentConstants.fileMonitorCache.get(deviceName);

                if (fileMonMap == null) {
                    String devMoid = getMOIDFromDeviceName(deviceName);
                    if (devMoid != null && !devMoid.equals("-1")) {
                        fileMonMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(Long.parseLong(devMoid));
                        if (!fileMonMap.isEmpty()) {
                            AgentConstants.fileMonitorCache.put(deviceName, fileMonMap);
                        }
                    }
                }

                if (monId == null || fileMonMap == null || fileMonMap.isEmpty()) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's deviceCache or MonitorId is Missing");
                    return false;
                }

                FileMonitorObject fileObj = (FileMonitorObject) fileMonMap.get(Long.parseLong(monId));

                if (fileObj == null) {
                    AgentLogger.printLog(AgentLog.CRITICAL, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's cache is Missing");
                    return false;
                }

                // The monitor's last polled time becomes the agent's collection time, not the time
                // the server received the data.
                fileObj.setLastPolledTime(collectionTime);
                FileMonitorUtil.saveFileMonDataUsingAgent(fileObj, fileAttrData);

                return true;
            } else if (!AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, map, collectionTime, result)) {
                // A payload matching none of the keys goes to the WMI store, and a refusal there
                // returns false. result collects output when the caller passes a vector.
                return false;
            }

            return true;
        } catch(Exception e) {
            // Every exception ends up here; it is logged with the whole map and the method returns
            // false.
            AgentLogger.printErr(AgentLog.CRITICAL, "[AgentDetailsUtil::processJSONString] - Error has Occured by ModuleWise Proccessing the JsonData for Data::" + map.toString(), e);
            return false;
        }


    }

    private Hashtable getVariableColumnsInLowerCase(ArrayList variableColumns) {

        Hashtable toReturn = new Hashtable();
        for (Iterator itr = variableColumns.iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            toReturn.put(key.toLowerCase(), key);
        }
        return toReturn;
    }

    /**
     * Returns the NAME of the managed object an agent is mapped to. Returns null when the
     * mapping's MOID matches no managed object, the key is not numeric, or the query fails. Only
     * the first row is read.
     */
    public static String getDeviceNameForAgentKey(String agentKey) {

        // Get the deviceName for the give agentKey

        String toReturn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            String query = "SELECT NAME from ManagedObject join AgentVsMOMappings on AgentVsMOMappings.MOID=ManagedObject.MOID where AgentVsMOMappings.AGENTID=?";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setLong(1, Long.valueOf(agentKey));

            rs = stmt.executeQuery();

            if (rs.next()) {
                toReturn = rs.getString(1);// Never change the index
            }

        } catch (Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error Occured on Fetching deviceMoName for AgentKey: " + agentKey, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
        return toReturn;
    }

    /**
     * Builds one WMI query per requested collector name from WMIPolledData and WMIClass. oids is
     * changed in place: each collector found is removed, so only the first definition of a name is
     * used. The caller is left with the names that have no definition.
     */
    public static List getWMIQueriesForDevice(String deviceName, Vector oids, Map oidIntervalMap) {

        List queries = new LinkedList();

        ResultSet rs = null;
        Statement stmt = null;

        try {

            // Overwritten by each row's NAMESPACE, so the starting value is never returned.
            String nameSpace = "ROOT\\CIMV2";

            String query = "select wp.*, wc.* from WMIPolledData wp left  join WMIClass wc on wp.CLASSID=wc.CLASSID order by  wp.CLASSID, wp.INSTANCE";

            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                String wmiColletorName = rs.getString("COLLECTDATANAME");
                if (!oids.contains(wmiColletorName)) {
                    continue;
                }
                oids.remove(wmiColletorName);
                String expression = rs.getString("EXPRESSION");
                // The expression is converted to postfix tokens, from which WMIDataHandler picks
                // the variable names that become the selected columns.
                Vector expressionPostFix = ee.convert_toPostFix(expression);
                ArrayList variableColumns = new WMIDataHandler().getVariables(expressionPostFix);

                AgentLogger.printLog(AgentLog.DEBUG,"MonitoringAgentUtil: VariableColumns = " + variableColumns);
                String criteria = rs.getString("CRITERIA");
                AgentLogger.printLog(AgentLog.DEBUG, "MonitoringAgentUtil: Criteria = " + criteria);

                nameSpace = rs.getString("NAMESPACE");
                String instance = rs.getString("INSTANCE");
                ArrayList instanceExpr = null;
                // Variables named in the INSTANCE expression are merged in so that the instance
                // column is also selected.
                if (instance != null) {
                    instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);

                    new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
                }

                // A stored criteria becomes a WHERE clause, so DriveType=3 turns into WHERE
                // DriveType=3 after the class name; NULL adds nothing.
                criteria = (criteria == null) ? "" : (" WHERE " + criteria);

                Map map = new LinkedHashMap();

                map.put("Name", rs.getString("COLLECTDATANAME"));
                // The query reads SELECT, then the variable columns joined by
                // getColumnsAsCommaSeparated, then FROM and the class name, followed by the clause
                // above.
                map.put("wmiQuery", "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns) + " FROM " + rs.getString("CLASSNAME") + criteria);
                map.put("nameSpace", nameSpace);
                map.put("oid", wmiColletorName);
                queries.add(map);
            }

            if (!oids.isEmpty()) {
                Iterator it = oids.iterator();
                while (it.hasNext()) {
                    String oid = (String) it.next();
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }

        AgentLogger.printLog(AgentLog.DEBUG,"MonitoringAgentUtil: WMI Queries to return = " + queries);

        return queries;
    }

    /**
     * True only when exactly one mapping row joins to a managed object of that name. No mapping,
     * two or more mappings, or a query failure all give false.
     */
    public static boolean isAgentDevice(String deviceName) {

        boolean toReturn = false;

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {

            String query = "select count(AGENTID) from AgentVsMOMappings avsmom join ManagedObject mo on avsmom.moid = mo.moid where mo.name=?";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, deviceName);
            rs = ps.executeQuery();

            if (rs.next()) {

                int count = rs.getInt(1);
                if (count == 1) {
                    toReturn = true;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }

        return toReturn;
    }

    /**
     * Turns a comma-separated key list into a map from each key to itself; for 12,15,12 the map
     * holds 12 and 15 once each. StringTokenizer skips empty items but keeps spaces, so 12, 15
     * gives a key with a leading space. Null or empty input returns null, not an empty map.
     */
    public static HashMap getResourceIDForAgents(String agentKeysAsCSV) {

        if (agentKeysAsCSV == null || agentKeysAsCSV.length() == 0) {
            return null;
        }

        HashMap toReturn = new HashMap();

        if (agentKeysAsCSV.indexOf(",") != -1) {
            StringTokenizer tokenizer = new StringTokenizer(agentKeysAsCSV, ",");

            while (tokenizer.hasMoreTokens()) {

                String agentKey = tokenizer.nextToken();
                toReturn.put(agentKey, agentKey);
            }
        } else {

            toReturn.put(agentKeysAsCSV, agentKeysAsCSV);
        }

        return toReturn;
    }

    /**
     * Returns the agent key mapped to a device name as text, the first one if several match.
     * Returns null when none matches or the query fails.
     */
    public static String getAgentIDForDeviceName(String deviceName) {

        String toReturn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            String query = "SELECT avsmom.AGENTID as AGENTID from ManagedObject mo join AgentVsMOMappings avsmom on mo.moid = avsmom.moid where mo.NAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, deviceName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                toReturn = rs.getString("AGENTID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
        return toReturn;
    }

    /**
     * Loads AgentVersion from the agent version properties file once and caches it. A failed read,
     * or a file without that key, leaves the cache null, so each later call reads the file again.
     */
    public static String getUpgradeVersion() {
        if (upgradeVersion == null) {
            FileInputStream fis = null;
            try {

                Properties prop = new Properties();
                fis = new FileInputStream(new File(FileConstants.AGENTVERSION_PROPERTIES));
                prop.load(fis);
                AgentLogger.printLog(AgentLog.INFO, "AgentVersion.properties:" + prop);
                upgradeVersion = prop.getProperty("AgentVersion");
                AgentLogger.printLog(AgentLog.INFO, "[AgentDetailsUtil]::upgradeVersion:" + upgradeVersion);
            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
                }
            }
        }
        return upgradeVersion;
    }

    /**
     * Lists keys of agents whose stored version differs from the upgrade version. If the upgrade
     * version is null, the comparison with NULL matches no row, and agents with a NULL version are
     * never listed. Returns null if the query fails before the vector is created.
     */
    public static Vector getNotUpgradeAgents() {

        String version = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Vector toRet = null;

        try {

            version = getUpgradeVersion();
            String query = "select AGENTKEY from AgentObject where AGENT_VERSION!=?";
            AgentLogger.printLog(AgentLog.DEBUG, "query:" + query);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, version);

            rs = stmt.executeQuery();
            toRet = new Vector();

            while (rs.next()) {
                toRet.add(String.valueOf(rs.getLong(1)));
            }
            AgentLogger.printLog(AgentLog.INFO, "[AgentDetailsUtil.java]::NotUpgradeAgents:" + toRet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }

        return toRet;
    }

    /**
     * Finds agents whose stored status disagrees with their last update: status 5, shown as Clear,
     * but not updated within period; or status 4, shown as Agent Not Communicating, but updated
     * within it. With period 300000 and now T, a status-5 agent last updated at T minus 400000 and
     * a status-4 agent updated at T minus 100000 are both returned. DEVICENAME is set only for
     * mapped agents.
     */
    public static Vector getLastStatusUpdateTimeForAllAgentDevices(long period) {
        Vector toReturn = new Vector();

        ResultSet rs = null;
        Statement stmt = null;

        try {

            // LASTUPDATEDTIME is compared with a millisecond value derived from
            // System.currentTimeMillis.
            long time = System.currentTimeMillis() - period;
            String query = "Select AGENTKEY, LASTUPDATEDTIME, AgentObject.STATUS as AGENTSTATUS, NAME FROM AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID left join ManagedObject on AgentVsMOMappings.moid=ManagedObject.moid where (AgentObject.status=5 AND LASTUPDATEDTIME < " + time + ") or  (AgentObject.STATUS=4 AND LASTUPDATEDTIME > " + time + ")";

            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next()) {
                Properties prop = new Properties();
                prop.setProperty("AGENTKEY", rs.getString("AGENTKEY"));
                prop.setProperty("LASTUPDATEDTIME", rs.getString("LASTUPDATEDTIME"));
                prop.setProperty("STATUS", rs.getString("AGENTSTATUS"));
                if (rs.getString("NAME") != null) {
                    prop.setProperty("DEVICENAME", rs.getString("NAME"));
                }
                toReturn.add(prop);
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }

        return toReturn;
    }

    /**
     * Writes a raw status code to AgentObject and forwards the update on a probe. true means the
     * update ran, not that a row matched.
     */
    public static boolean updateAgentObjectStatus(String agentKey, int status) {

        boolean res = false;

        if (agentKey != null && !agentKey.equals("")) {

            try {

                UpdateQuery updateQuery = new UpdateQueryImpl("AgentObject");
                updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
                updateQuery.setUpdateColumn("STATUS", status);

                DataAccess.update(updateQuery);

                if(NmsUtil.isMSPProbe){
                		MonitorNotifier.sendUpdateQuery(updateQuery, 385, 2);
                }

                res = true;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return res;

    }

    /**
     * Returns the key of the first agent with this exact host name, or null.
     */
    public static String getAgentKeyForHostName(String hostName) {
        String query = "select AGENTKEY from AgentObject where HOSTNAME =?";
        PreparedStatement psquery = null;
        ResultSet rs = null;
        String key = null;

        try {

            psquery = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            psquery.setString(1, hostName);
            rs = psquery.executeQuery();

            if (rs.next()) {
                key = rs.getString("AGENTKEY");
            }
        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
                if (psquery != null) {
                    psquery.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
        return key;
    }

    /**
     * Remove mapping when delete agent
     */
    public static boolean removeAgentMapping(String agentKey, boolean deleteAlarms, long state) {

        // Unmaps an agent by writing state into its mapping MOID, optionally deleting its
        // file-monitor alarms first; a negative state puts the agent in getNotMappedAgentList.
        // Returns false for a null, empty or non-numeric key or for any failure.
        boolean res = false;
        if (agentKey != null && !agentKey.equals("")) {

            try {
                // Alarms are removed before the mapping changes because
                // getAllFileMonitorDetailsOfAgent finds monitors through the agent's current MOID;
                // after the update the join would find none. If alarm removal throws, the mapping
                // is left unchanged and false is returned.
                if (deleteAlarms) {
                    Vector monitorList = AgentDetailsUtil.getAllFileMonitorDetailsOfAgent(agentKey);

                    if (monitorList != null && monitorList.size() > 0) {
                        deleteAlarmsRelatedToFileMonitor(agentKey, monitorList);
                    }
                }
                
                Long agentKeyLong = Long.parseLong(agentKey);
                UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
                updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKeyLong, 0));
                updateAgentMap.setUpdateColumn("MOID", state);

                DataAccess.update(updateAgentMap);

                if(NmsUtil.isMSPProbe){
                	MonitorNotifier.sendUpdateQuery(updateAgentMap, 385, 2);
                }

                res = true;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return res;

    }

    /**
     * Unmaps every agent mapped to this device by setting its MOID to -5, which
     * getNotMappedAgentList then reports as unmapped. A null, empty or non-numeric MOID returns
     * false.
     */
    public static boolean removeDeviceMapping(String moid) {

        boolean res = false;
        if (moid != null && !moid.equals("")) {

        	try{

            Long moidLong = Long.parseLong(moid);

            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "MOID"), moidLong, 0));
            updateAgentMap.setUpdateColumn("MOID", -5L);

            DataAccess.update(updateAgentMap);

            if(NmsUtil.isMSPProbe){
            	MonitorNotifier.sendUpdateQuery(updateAgentMap, 385, 2);
            }

            res = true;

        	}catch(Exception e){

        		e.printStackTrace();

        	}
        }
        return res;

    }

    /**
     * when agent is deleted, filemonitor alarms related to the file monitors of that agent should be deleted.
     * checking file monitor details inorder to delete alarms
     */

    public static void deleteAlarmsRelatedToFileMonitor(String agentKey, Vector monitorList) throws Exception {

        // Nothing to do for a missing key or an empty list.
        if (agentKey == null || agentKey.equals("") || monitorList == null || monitorList.size() <= 0) {
        	return;
        }

    	for (int i = 0; i < monitorList.size(); i++) {

    		Properties monitorDetails = (Properties) monitorList.get(i);
    		// Empty entries are skipped. The others carry a Long monitorId and deviceId, as built
    		// by getAllFileMonitorDetailsOfAgent.
    		if (monitorDetails == null || monitorDetails.size() <= 0) {
                continue;
    		}

    		Long monitorId = (Long) monitorDetails.get("monitorId");
    		Long deviceId = (Long) monitorDetails.get("deviceId");

            // Alerts are keyed by this entity text, so monitor 42 gives
            // FileMonitor_FileContains_42.
            String entity = "FileMonitor_FileContains_"+monitorId.toString();

            AlertAPI api = null;

	    	try {
	    		// A failure to get the alert API or to delete an alert is rethrown and stops the
	    		// loop, leaving later monitors untouched.
	    		api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
	    	} catch (Exception e) {

	    		throw new Exception(e);
	    	}

	    	Alert alert = null;
	    	try {
	    		// checkOutIfAvailable yields null when no alert exists for the entity, and then
	    		// nothing is deleted.
	    		alert = api.checkOutIfAvailable(entity);

					if (alert != null) {
						api.deleteAlert(alert, true);
					}

	    	} catch (Exception e) {

	    		throw new Exception(e);
	    	}

	       // The notification is sent for each monitor, whether or not an alert was found.
	       MonitorNotifier.sendFileFolderAlarm(monitorId, deviceId, 335);
    	}

    }

    public static void deleteAlarmsRelatedToAgentStatus(String agentKey){


    }

    /**
     * Function to find all file monitor details of an agent.
     */
    public static Vector getAllFileMonitorDetailsOfAgent(String agentId) {
        // Lists the agent's file monitors as Properties holding a Long monitorId and deviceId,
        // found through the device the agent is mapped to now. A null, empty or non-numeric key,
        // or a failure, yields an empty vector.
        Vector toReturn = new Vector();

        if (agentId == null || agentId.equals("")) {
        	return toReturn;
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            String query = "select filemonitors.FILEMONITORID,filemonitorsvsmoid.DEVICEID from filemonitors join filemonitorsvsmoid on filemonitors.FILEMONITORID = filemonitorsvsmoid.FILEFOLDERMONITORID join AgentVsMOMappings on AgentVsMOMappings.MOID = filemonitorsvsmoid.DEVICEID where AgentVsMOMappings.AGENTID = ?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(agentId));
            rs = stmt.executeQuery();

            while (rs.next()) {
                Properties monitorDetails = new Properties();
                monitorDetails.put("monitorId", rs.getLong(1));
                monitorDetails.put("deviceId", rs.getLong(2));

                toReturn.add(monitorDetails);
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
        return toReturn;
    }

    /**
     * Tells every agent that is not being uninstalled where the standby server is, using the
     * caller's request to identify that server, then rebuilds the agent download file.
     */
    public static void updateStandByServerDetails(HttpServletRequest request) {
        ResultSet rs = null;
        Statement stmt = null;
        String secServerPort = null;
        String secServerProtocol = null;

        try {
            AgentLogger.printLog(AgentLog.INFO, "StandBy Server Registration Triggered, Going to update StandBy details in All Agents");
            // The requesting host is taken as the standby server; its address is used when the
            // host name is missing or blank.
            String remoteIPAddress = request.getRemoteHost();
            if (remoteIPAddress == null || remoteIPAddress.trim().equals("")) {
                remoteIPAddress = request.getRemoteAddr();
            }

            // A localhost request, or one from this server's own configured address, cannot name a
            // different server, so nothing is sent.
            if (remoteIPAddress.equalsIgnoreCase("localhost") || remoteIPAddress.equalsIgnoreCase(NmsUtil.GetString("webclient.standard.ipaddress"))) {
                AgentLogger.printLog(AgentLog.CRITICAL, "Unable to get the StandBy Server IpAddress during StandBy Registration/ Startup");
                return;
            }

            // The reverse-resolved name is trimmed of a leading slash and a trailing dot, so
            // host.domain. becomes host.domain.
            String remoteHostName = InetAddress.getByName(remoteIPAddress).getCanonicalHostName();
            if (remoteHostName == null) {
                remoteHostName = remoteIPAddress;
            }
            if (remoteHostName.startsWith("/")) {
                remoteHostName = remoteHostName.substring(1, remoteHostName.length());
            }
            if (remoteHostName.endsWith(".")) {
                remoteHostName = remoteHostName.substring(0, remoteHostName.length() - 1);
            }

            Properties failoverProps = FailOverUtil.getFailoverDetails();

            // The failover details must hold more than one entry before the Secondary Server block
            // is read. A missing port or protocol falls back to this server's own value.
            if (failoverProps != null && failoverProps.size() > 1) {
                Properties secServerDetails = (Properties) failoverProps.get("Secondary Server");

                if (secServerDetails != null) {
                    secServerPort = secServerDetails.getProperty("Port");
                    secServerProtocol = secServerDetails.getProperty("Protocol");
                }
            }

            secServerPort = (secServerPort != null) ? secServerPort : NmsUtil.getWebServerPort();
            secServerProtocol = (secServerProtocol != null) ? secServerProtocol : NmsUtil.getProtocolName();

            // Status 1 agents, shown as Uninstalling Agent, are skipped; every other agent gets
            // one SEC_SERVER_INFO request.
            String query = "Select AGENTKEY from AgentObject where STATUS!=1";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next()) {

                Properties reqDetails = new Properties();

                reqDetails.put("REQUEST_TYPE", "SEC_SERVER_INFO");
                reqDetails.put("agentKey", String.valueOf(rs.getLong("AGENTKEY")));

                reqDetails.put("SEC_SERVER_NAME", remoteHostName);
                reqDetails.put("SEC_SERVER_IPADDRESS", remoteIPAddress);

                reqDetails.put("SEC_SERVER_PORT", secServerPort);
                reqDetails.put("SEC_SERVER_PROTOCOL", secServerProtocol);

                AgentRequestHandler.getInstance().sendRequest(reqDetails);
            }

            AgentMsiHandler.getInstance().createAgentDownloadFile();

            AgentLogger.printLog(AgentLog.INFO, "StandBy Server details Updation triggered for All Agents successfully.");

        } catch (Exception ex) {
            ex.printStackTrace();
            AgentLogger.printErr(AgentLog.INFO, "Exception while updating the Standalone Server Details to Agents", ex);
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
    }

    /**
     * Gets the device specific polled data
     *
     * @param match, the match criteria
     * @return Vector, contains the polled data
     */
    public static Vector<PolledData> getDeviceSpecificPolledData(Properties match) {

        // Returns the PolledData objects matching the given properties, or null when the lookup
        // throws.
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

        try {

            return pollAPI.getObjects("PolledData", match);

        } catch (Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "[AgentUtil:] couldn't get polleddata for " + match + " : error : ", ex);
            return null;
        }
    }

    /**
     * Gets the list of active WMI monitors of the device mapped to the agent.
     *
     * @param agentKey, the agent key.
     * @param graphOID, optional OID and polled data name joined by "_PDNAME_".
     * @return List, contains the list of Monitors.
     */
    public List deviceSpecificWMIMonitorList(String agentKey, String graphOID) {

        List monitorList = new LinkedList();
        // An unmapped agent gives a null device name, which matches no PARENTOBJ, so the returned
        // list is empty.
        String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);

        // Multi-node disk policies get a per-partition Name condition added to their WHERE clause.
        // Other multi-node policies are flagged with isMultipleTypeNode instead.
        List wmiMultipleNodeDiskGraphs = new ArrayList();
        wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInMB");
        wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInMB");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-PartitionDetails");
        wmiMultipleNodeDiskGraphs.add("WMI-MountedPartition");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-FreeMountedPartitionSpaceInGB");

        StringBuffer monQuery = new StringBuffer();
        monQuery.append("SELECT wp.COLLECTDATANAME, wc.NAMESPACE, wc.CLASSNAME, pd.PERIOD, wp.EXPRESSION, wp.CRITERIA, wp.INSTANCE, pd.POLICYNAME, pd.NAME, pd.THRESHOLD from WMIPolledData wp join WMIClass wc on wp.CLASSID=wc.CLASSID join PolledData pd on wp.COLLECTDATANAME=pd.OID where pd.PARENTOBJ=? and pd.ACTIVE=?");

        // The extra conditions are appended before binding, so their parameters take positions 3
        // and 4, after the device name and the active flag.
        if(graphOID != null){

        	monQuery.append(" and pd.OID=?");
        	monQuery.append(" and pd.NAME=?");

        }

        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            stmt = ConnectionPool.getInstance().getPreparedStatement(monQuery.toString());

            stmt.setString(1, deviceMoName);
            stmt.setString(2, "true");

            if(graphOID != null){

            	// graphOID holds the OID and the polled-data name joined by _PDNAME_; for
            	// WMI-X_PDNAME_D, the OID is WMI-X and the name is D. Without the marker, indexOf
            	// returns -1, substring throws, and the outer catch returns an empty list.
            	int keyIndex = graphOID.indexOf("_PDNAME_");
            	stmt.setString(3, graphOID.substring(0, keyIndex));
            	stmt.setString(4, graphOID.substring(keyIndex+"_PDNAME_".length()));
            }

            rs = stmt.executeQuery();
            if (rs != null) {

                while (rs.next()) {
                    try {

                        String oid = rs.getString(1);
                        String nameSpace = rs.getString(2);
                        String className = rs.getString(3);
                        // PERIOD is divided by 60 with integer division, so 300 gives 5 and 90
                        // gives 1.
                        Integer pollInterval = rs.getInt(4) / 60;
                        String expression = rs.getString(5);
                        String criteria = rs.getString(6);
                        String instance = rs.getString(7);
                        String policyName = rs.getString(8);
                        String pdName = rs.getString(9);
                        boolean thresholdEnabled = Boolean.parseBoolean(rs.getString(10));
                        Boolean isMultipleTypeNode = false;

                        Vector expPostFix = ee.convert_toPostFix(expression);

                        ArrayList variableColumns = new WMIDataHandler().getVariables(expPostFix);
                        AgentLogger.printLog(AgentLog.DEBUG,"MonitoringAgentUtil: MonitorName::" + oid + " VariableColumns = " + variableColumns);

                        ArrayList instanceExpr = null;

                        if (instance != null) {
                            instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
                            new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
                        }

                        // The AD rewrite runs first and may replace the criteria; the select-query
                        // placeholder is then expanded in whatever remains.
                        criteria = this.processCriteriaForAD(oid, criteria, deviceMoName);
                        criteria = this.processCriteriaForSQ(criteria, deviceMoName, oid);
                        // A criteria left null adds no WHERE clause.
                        criteria = (criteria == null) ? "" : (" WHERE " + criteria);

                        if (AgentRequestHandler.defaultWMIMultipleNodeGraphs.contains(policyName)) {

                            if (wmiMultipleNodeDiskGraphs.contains(policyName)) {
                                // The partition name from the polled data, passed through
                                // appendSlash, is added as a quoted Name condition.
                                criteria = criteria + " and Name='" + DataCollectionForDevice.getInstance().appendSlash(pdName) + "'";
                            } else {
                                isMultipleTypeNode = true;
                            }
                        }

                        Map map = new LinkedHashMap();
                        // The Name value joins the polled-data name, device name and OID with
                        // tabs.
                        map.put("Name", pdName + "\t" + deviceMoName + "\t" + oid);

                        // Vector.contains matches whole tokens, so a bare $DELTA_TIME token does
                        // not enter this block. The token right after each $DELTA token is
                        // collected as a delta variable: for the tokens $DELTA, X, Y only X is
                        // collected.
                        if (expPostFix.contains("$DELTA")) {

                        	Boolean isDeltACOL = false;
                        	List delTAVariables = new ArrayList();

                        	Enumeration enu = expPostFix.elements();

                        	while (enu.hasMoreElements()) {

                        		String token = (String) enu.nextElement();
                        		if (token.equals("$DELTA")) {
                        			isDeltACOL = true;
                        		} else if (isDeltACOL) {
                        			delTAVariables.add(token);
                        			isDeltACOL = false;
                        		}
                        	}

                        	if (delTAVariables.size() > 0) {

                        		map.put("delTAVariables", delTAVariables);

                        		// monitor having delta and have like $delta(CpuLoadPercentage,True)
                        		if (instanceExpr != null && !instanceExpr.isEmpty()) {

                        			// The first instance token is used with one leading $ removed,
                        			// so $Name becomes Name.
                        			String varTok = (String) instanceExpr.get(0);
                        			if (varTok.charAt(0) == '$') {
                        				varTok = varTok.substring(1, varTok.length());
                        			}
                        			map.put("Instance", varTok);
                        		}
                        	}
                        }

                        map.put("WMIQUERY", "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns) + " FROM " + className + criteria);
                        map.put("NAMESPACE", nameSpace);
                        map.put("interval", pollInterval);
                        // Tells the agent to include the collection time when a $DELTA_TIME token
                        // is present.
                        map.put("deltaTimeNeeded", expPostFix.contains("$DELTA_TIME"));
                        map.put("isMultipleTypeNode", isMultipleTypeNode.toString());

                        if (thresholdEnabled && (pdName.equals("WMI-CPUUtilization") || pdName.equals("WMI-MemoryUtilization"))) {// to fetch the process info in single agent requests
                            map.put("topProcessNeeded", thresholdEnabled);
                        }

                        monitorList.add(map);

                    } catch (Exception ex) {
                        // A bad row skips only that monitor; the rest of the list is still built.
                        AgentLogger.printErr(AgentLog.CRITICAL, "Exception occurred while adding the monitor to WMIMonitorList:::", ex);
                    }
                }
            }
        } catch (Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Exception while getting WMIMonitorList for device " + deviceMoName, ex);
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }

        return monitorList;
    }

    /**
     * Returns the stored LASTUPDATEDTIME for the agent mapped to a device, without the in-memory
     * time that the list methods prefer. null means no mapped agent or no AgentObject row; -1
     * means the lookup threw.
     */
    public static Long getLastUpdatetimeforAgent(String moName) {
        Long lastUpdTime = -1L;
        try {
            String agentKey = getAgentIDForDeviceName(moName);

            if (agentKey == null) {
                return null;
            }

            SelectQuery selQ = new SelectQueryImpl(new Table("AgentObject"));

            selQ.addSelectColumn(new Column("AgentObject", "*"));
            Criteria selCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);

            selQ.setCriteria(selCrit);

            DataObject dObj = DataAccess.get(selQ);

            if (dObj == null || dObj.isEmpty()) {
                return null;
            }

            Iterator agntIter = dObj.getRows("AgentObject");

            while (agntIter.hasNext()) {

                Row agentRow = (Row) agntIter.next();

                lastUpdTime = (Long) agentRow.get("LASTUPDATEDTIME");
            }
        } catch (Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error while reading the last update time of the agent for device: " + moName, e);
        }
        return lastUpdTime;
    }

    /**
     * Gets the log file monitors of the device; each Map holds the monitor id, file path and the file contains settings
     *
     * @param moId the device MOID
     * @return list of monitor maps
     */
    public static List getAllLogFileMonitorsForDevice(Long moId) {
        // Builds one map per file monitor of the device, holding its id, path and interval. When
        // found, the map also holds the first contains-values row's search string, match flags,
        // severity and threshold. A monitor whose association row is missing makes the row lookup
        // below fail, and the list built so far is returned.
        List logFileMonitorList = new LinkedList();
        if (moId == null) {
            return logFileMonitorList;
        }
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitors"));
            sqi.addSelectColumn(new Column("filemonitors", "*"));
            sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION", "*"));
            sqi.addSelectColumn(new Column("FILECONTAINSVALUES", "*"));
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
            sqi.addJoin(new Join("filemonitors", "FILECONTAINSASSOCIATION", new String[]{"filemonitorid"}, new String[]{"COMMONPOLLID"}, 1));
            sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "filemonitorsvsmoid", new String[]{"COMMONPOLLID"}, new String[]{"filefoldermonitorid"}, 1));
            sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "FILECONTAINSVALUES", new String[]{"FILEASSOCIATIONID"}, new String[]{"FILECONTAINSID"}, 1));
            Criteria keyCrit = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), moId, 0);
            sqi.setCriteria(keyCrit);

            DataObject dobj = DataAccess.get(sqi);
            Iterator fileMonRows = dobj.getRows("filemonitors");
            while (fileMonRows.hasNext()) {
                Map map = new LinkedHashMap();

                Row fileMonRow = (Row) fileMonRows.next();
                map.put("MonitorId", "" + (Long) fileMonRow.get("filemonitorid"));
                map.put("Name", "File Monitoring");
                map.put("filePath", (String) fileMonRow.get("filepath"));
                map.put("interval", (Integer) fileMonRow.get("pollinterval"));

                // Only the first association row of each monitor is used.
                Iterator fileContainsAssociationRows = dobj.getRows("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), fileMonRow.get("filemonitorid"), 0));
                Row fileContainsAssoicationRow = null;
                if (fileContainsAssociationRows != null && fileContainsAssociationRows.hasNext()) {
                    fileContainsAssoicationRow = (Row) fileContainsAssociationRows.next();
                }

                Iterator fileContainsRows = dobj.getRows("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsAssoicationRow.get("FILEASSOCIATIONID"), 0));
                Row fileContainsRow = null;
                if (fileContainsRows != null && fileContainsRows.hasNext()) {
                    fileContainsRow = (Row) fileContainsRows.next();

                    Boolean matchCaseBool = (Boolean) fileContainsRow.get("MATCHCASE");
                    Boolean useRegExpBool = (Boolean) fileContainsRow.get("USEREGEXP");
                    map.put("searchString", (String) fileContainsRow.get("STRINGVALUE"));
                    map.put("matchCase", matchCaseBool.toString());
                    map.put("useRegExp", useRegExpBool.toString());

                    map.put("alarm_severity", "" + (Integer) fileContainsRow.get("SEVERITY"));

                    map.put("consecutive_times", "" + (Integer) fileContainsRow.get("FAILURETHRESHOLD"));
                }
                logFileMonitorList.add(map);
            }

        } catch (Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Excpetion has occured while getting Logfile Monitors List from DB", ex);
        }

        return logFileMonitorList;
    }

    /**
     * For the AD.DB.FileSize collector with a criteria present, the whole criteria is replaced by
     * a Name condition on the device's AD store file path. Other collectors pass through
     * unchanged.
     */
    private String processCriteriaForAD(String wmiColletorName, String criteria, String collectMachineName) {
        if (criteria != null && wmiColletorName.equals("AD.DB.FileSize")) {
            String fp = DataCollectionForDevice.getInstance().getADStoreFilePath(collectMachineName);
            fp = DataCollectionForDevice.getInstance().appendSlash(fp);
            criteria = "Name='" + fp + "'";
        }
        return criteria;
    }

    /**
     * Expands a select-query placeholder in a WMI criteria into one OR condition per value the
     * named query returns. The placeholder starts with ${SelectQuery, skips one separator
     * character, and holds the query name and column name joined by a dot up to the first closing
     * brace. For DeviceID='${SelectQuery.DiskQ.NAME}' with values v1 and v2, the result is
     * DeviceID='' OR DeviceID='v1' OR DeviceID='v2'. A missing query, no matching column, or an
     * error leaves the criteria unchanged.
     */
    private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName) {
        try {
            if (criteria != null) {

                String sqIndicator = "${SelectQuery";
                int sqIndex = criteria.indexOf(sqIndicator);
                if (sqIndex != -1) {
                    // skips the indicator and the separator that follows it
                    String selectQueryAndSelectColumnName = criteria.substring(sqIndex + sqIndicator.length() + 1, criteria.indexOf("}"));
                    String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));
                    String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".") + 1, selectQueryAndSelectColumnName.length());

                    HashMap criteriaReplaceProps = new HashMap();
                    criteriaReplaceProps.put("DEVICENAME", deviceName);
                    // The template values are the device name and the instance part of the
                    // collector name, with each $ preceded by a backslash.
                    criteriaReplaceProps.put("INSTANCENAME", (this.getInstanceName(collectDataName)).replace("$", "\\$"));

                    SelectQuery criSQ = this.getSelectQuery(selectQueryName, criteriaReplaceProps);
                    if (criSQ == null) {
                        return criteria;
                    }

                    DataObject criDO = DataAccess.get(criSQ);

                    List selColList = criSQ.getSelectColumns();
                    Iterator selColListIte = selColList.iterator();
                    while (selColListIte.hasNext()) {
                        Column selCol = (Column) selColListIte.next();
                        String colName = selCol.getColumnName();
                        // Only the first select column with the wanted name is used.
                        if (colName.equals(selectColumnName)) {
                            String tableAlias = selCol.getTableAlias();
                            String tableName = this.getTableName(criSQ, tableAlias);
                            if (tableName == null) // this is the table in criteria
                            {
                                tableName = tableAlias;
                            }
                            String beforeStr = criteria.substring(0, sqIndex);
                            String afterStr = criteria.substring(criteria.indexOf("}") + 1, criteria.length());
                            String variableReplaceCriteria = beforeStr + afterStr;
                            Iterator selectedValuesIte = criDO.get(tableName, colName);
                            while (selectedValuesIte.hasNext()) {
                                String selValue = selectedValuesIte.next().toString();
                                variableReplaceCriteria += " OR " + beforeStr + selValue + afterStr;
                            }

                            return variableReplaceCriteria;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return criteria;
    }

    /**
     * For example, MSSQL.Buffer.Cache.INST1.Hits yields INST1, and a name with fewer than four
     * dot-separated parts yields DEFAULT.
     */
    private String getInstanceName(String collectDataName) {
        String instanceName = "DEFAULT";
        StringTokenizer stTo = new StringTokenizer(collectDataName, ".");
        // the instance name is the fourth dot-separated token
        if (stTo.hasMoreTokens()) {
            stTo.nextToken();
            if (stTo.hasMoreTokens()) {
                stTo.nextToken();
                if (stTo.hasMoreTokens()) {
                    stTo.nextToken();
                    if (stTo.hasMoreTokens()) {
                        instanceName = stTo.nextToken();
                    }
                }
            }
        }
        return instanceName;
    }

    /**
     * Loads the stored select query by name, replaces the template values in its criteria and
     * returns it. Any failure returns null.
     */
    private SelectQuery getSelectQuery(String selectQueryName, HashMap criteriaReplaceProps) {
        try {
            DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYNAME"), selectQueryName, 0));
            Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(selQueryID);
            Criteria cri = sq.getCriteria();
            cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
            sq.setCriteria(cri);
            return sq;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps a table alias from the query's table list back to its table name; returns null when no
     * table has that alias.
     */
    private String getTableName(SelectQuery sq, String tableAlias) {
        Iterator tableListIte = sq.getTableList().iterator();
        while (tableListIte.hasNext()) {
            Table selTable = (Table) tableListIte.next();
            if (selTable.getTableAlias().equals(tableAlias)) {
                return selTable.getTableName();
            }
        }
        return null;

    }

    /**
     * Returns the AGENTTYPE of the device with this MOID, or null. allowAgentDevDiscovery compares
     * the same column with MON-AGENT.
     */
    public static String getAgentTypeByMoid(long moid) {
        String agentType = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            String query = "SELECT AGENTTYPE from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME where MOID=?";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setLong(1, moid);

            rs = stmt.executeQuery();

            if (rs.next()) {
                agentType = rs.getString(1);// Never change the index
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
            }
        }
        return agentType;
    }

    /**
     * Asks the agent on the device for its partition list, using the WMI class cached for the OID.
     * Each value is returned as a two-element Vector whose first element is empty and whose second
     * is the partition value. An empty vector means the agent gave no data, reported an error, or
     * an exception occurred.
     */
    public static Vector getPartitions(String oid, String deviceName) {
        Vector toRet = new Vector();
        Map partitionData = null;
        try {
            WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(oid);
            String nameSpace = wmiCache.getNameSpace();
            String wmiClass = wmiCache.getClassName();
            String expression = wmiCache.getExpression();
            String criteria = wmiCache.getCriteria();
            // Without a comma, the column selected is Name, not the expression itself.
            int index = expression.indexOf(",");
            expression = (index == -1) ? "Name" : expression.substring(0, index); // taking only the first one.. since it is used to fetch only the partition values
            criteria = (criteria == null) ? "" : " WHERE " + criteria;
            // criteria already starts with WHERE here, so for WHERE DriveType=3 the query ends
            // with WHERE DriveType=3 or DriveType=4.
            if (criteria.contains("DriveType")) {
                criteria = criteria + " or DriveType=4";
            }
            String wmiQuery = "SELECT " + expression + " FROM " + wmiClass + criteria;

            Properties requestDetails = new Properties();
            requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE");
            requestDetails.setProperty("NAMESPACE", nameSpace);
            requestDetails.setProperty("WMIQUERY", wmiQuery);
            requestDetails.setProperty("MONITOR_NAME", "DISK_PARTITION");
            partitionData = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, deviceName, Boolean.TRUE);

            if (partitionData == null || partitionData.isEmpty() || partitionData.containsKey("ErrMsg")) {
                AgentLogger.printLog(AgentLog.CRITICAL, "Unable to Fetch PartitionList properties Using Agent for device " + deviceName);
                return toRet;
            }

            // Graphs whose OID mentions Mounted Partition skip values exactly three characters
            // long or starting with \\?\, keeping the other mount points.
            boolean isMountedGrph = (oid.contains("Mounted Partition"));

            List data = (List) partitionData.get("DISK_PARTITION");
            if (data != null && !data.isEmpty()) {
                for (Iterator itr = data.iterator(); itr.hasNext();) {
                    Map dataMap = (Map) itr.next();
                    String dataVal = (String) dataMap.get(expression);
                    if (dataVal != null) {
                        if (isMountedGrph && (dataVal.length() == 3 || dataVal.startsWith("\\\\?\\"))) {
                            continue;
                        }
                        Vector vec = new Vector();
                        vec.addElement("");
                        vec.addElement(dataVal);
                        toRet.add(vec);
                    }
                }

            }
        } catch (Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Exception while getting PartitionList-MultipleNode Graphs for device " + deviceName, ex);
        }
        return toRet;
    }

    /**
     * Stores the agent type id; getAgentTypeDetail names ids 1, 2 and 3. Returns true once the
     * update runs.
     */
    public static boolean updateAgentType(String agentKey, int typeID) {
        if (agentKey != null && !agentKey.equals("")) {
            try {

                UpdateQuery updateQuery = new UpdateQueryImpl("AgentObject");
                updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
                updateQuery.setUpdateColumn("TYPE", typeID);

                DataAccess.update(updateQuery);

                if(NmsUtil.isMSPProbe){
                	MonitorNotifier.sendUpdateQuery(updateQuery, 385, 2);
                }

                return true;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This method deletes the given agent details from OpManagerAgent DB and Caches
     * 
     * @param agentKey
     * @return
     */
    public static boolean deleteAgentDetails(String agentKey) {

        // The AgentObject row is deleted first. Only after that succeeds are the session, version
        // and availability-time caches cleared, the license count recomputed and the query
        // checksum removed. The mapping row is not touched here.
        boolean res = false;

        if (agentKey != null && !agentKey.equals("")) {

            try {

                Long agentKeyLong = Long.parseLong(agentKey);

                Criteria crit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKeyLong, 0);

                DataAccess.delete("AgentObject", crit);

                if(NmsUtil.isMSPProbe){
                		MonitorNotifier.sendDeleteCriteria(crit, 385, 1);
                }

                res = true;

                AgentConstants.agentKeyVsSessionId.remove(agentKey);
                AgentConstants.agentKeyVsVersion.remove(agentKey);

                AgentAvailabilityHandler.agentVsTimeMap.remove(agentKey);
                AgentUtil.updateAgentLicenseCount();
                AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);

                AgentLogger.printLog(AgentLog.CRITICAL, "[AgentDetailsUtil::deleteAgentDetails]- Agent for agentKey:: " + agentKey + " has been deleted Successfully.");

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Deletes the agent serving a device and always writes one audit entry describing the outcome.
     * The device's mappings are cleared first. An agent that is still up gets an uninstall request
     * and keeps its row, marked idle with a -5 mapping; any other agent's row is deleted at once.
     */
    public static void handleAgentDeletion(String agentDevName, String devMoid) {

        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("USERNAME", "System");
        auditProps.put("MOID", "-1");
        auditProps.put("LEVEL", 1);

        String agentKey = null;
        boolean isSucceed = false;

        try {

            auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);

            // Given a device name, its file-monitor cache entry is dropped, and the agent key is
            // looked up from the name, as is the MOID if none was supplied.
            if (agentDevName != null) {
                AgentConstants.fileMonitorCache.remove(agentDevName);
                agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentDevName);
                if (devMoid == null) {
                    devMoid = AgentDetailsUtil.getMOIDFromDeviceName(agentDevName);
                }
            }

            // All agents mapped to the device are unmapped before the agent key is checked, so
            // this step runs even when no agent is found.
            removeDeviceMapping(devMoid);

            if (agentKey == null) {

                AgentLogger.printLog(AgentLog.CRITICAL, "[handleAgentDeletion::] Agent deletion Operation failed., unable to fetch agentKey for device: " + agentDevName);

            } else {

                //agent deletion
                ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);
                // The agent's zip password, query checksum and device-down entry are dropped. Its
                // normal txt and zip thread assignments are also removed, so later files with this
                // key are assigned to a thread afresh.
                AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
                AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
                AgentDetailsUtil.agentVsThreadNameMappingTxt.remove(agentKey);
                AgentDetailsUtil.agentVsThreadNameMappingZip.remove(agentKey);

                Properties agentProps = AgentDetailsUtil.getAgentDetails(agentKey);
                // getAgentDetails returns the severity, so 5 covers stored statuses 5 and 7 and
                // unknown codes. If the agent row is gone, the status key is absent, the call on
                // null throws, and the audit records a failure.
                int agentStatus = Integer.parseInt(agentProps.get("status").toString());

                if (agentDevName == null) {
                    agentDevName = (String) agentProps.get("hostName");
                }

                if (agentStatus == 5) {  //If Agent Status is Up, send uninstall request

                    // The row is kept so the uninstall can finish: type 1 marks the agent idle,
                    // the -5 mapping removes the device, and the status is set to uninstalling
                    // before the delete request is sent.
                    AgentDetailsUtil.updateAgentType(agentKey, 1);
                    AgentDetailsUtil.updateAgentMapping(agentKey, -5l);
                    AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", null);//Uninstalling Agent
                    AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE"); //Sending Delete Agent Request
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"), agentDevName));

                } else {
                    // An agent that is not up cannot take the request, so its row and caches are
                    // removed directly.
                    AgentDetailsUtil.deleteAgentDetails(agentKey);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"), agentDevName));
                }

                AgentLogger.printLog(AgentLog.CRITICAL, "[handleAgentDeletion::] Agent deletion Operation has done Successfully for Agent MappedDevice:" + agentDevName);
                isSucceed = true;

            }

        } catch (Exception ex) {

            AgentLogger.printErr(AgentLog.CRITICAL, "[handleAgentDeletion::] Error has Occured during Agent deletion Operation for Agent MappedDevice:" + agentDevName, ex);
        }

        // Any failure, including an unknown agent key, records a failed audit entry that names the
        // device when it is known.
        if (!isSucceed) {
            if (agentDevName != null) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"), agentDevName));
            } else {
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.agent.delete.failed"));
            }
        }

        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /**
     * Lists agents split into installedAgents and uninstalledAgents, the latter being status 1. On
     * an MSP central server, a customer filter applies when selCustomerID is given and is not -1.
     * Probe and customer names are then added, each looked up once per call and reused from the
     * local maps.
     */
    public static Map getAgentList(String selCustomerID) {

        Map toRet = new HashMap();
        List validAgentList = new ArrayList();
        List unInstallAgentList = new ArrayList();
        boolean isCustomerNameNeeded = NmsUtil.isMSPCentral;

        try {

            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));

            sqi.addSelectColumn(new Column("AgentObject", "*"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            sqi.addSelectColumn(new Column("ManagedObject", "NAME"));
            sqi.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
            sqi.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            sqi.addSelectColumn(new Column("ManagedObject", "MOID"));
            sqi.addSelectColumn(new Column("TopoObject", "NAME"));
            sqi.addSelectColumn(new Column("TopoObject", "OWNERNAME"));
            sqi.addSelectColumn(new Column("TopoObject", "IPADDRESS"));

            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 1));//to retrive the mapped devices as well as non mapped agents also.
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));//to retrive the mapped devices as well as non mapped agents also.
            sqi.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));//to retrive the mapped devices as well as non mapped agents also.

            if (NmsUtil.isMSPCentral && selCustomerID != null && !selCustomerID.equals("-1")) {
                sqi.setCriteria(new Criteria(new Column("AgentObject", "CUSTOMERNAME"), selCustomerID, 0));
                isCustomerNameNeeded = false;
            }

            DataObject dobj = DataAccess.get(sqi);

            Iterator agentItr = dobj.getRows("AgentObject");
            Map probeIDVsProbeName = new HashMap();
            Map customerIDVsCustomerName = new HashMap();

            while (agentItr.hasNext()) {

                Map agentMap = new HashMap();

                Row agentRow = (Row) agentItr.next();
                String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();

                agentMap.put("AGENT_NAME", (String) agentRow.get("HOSTNAME"));
                agentMap.put("AGENTKEY", agentKey);

                // The mapping and device rows come from the same DataObject through the join
                // relations, so an agent with no device gets a null moRow.
                Row agentVsMORow = dobj.getRow("AgentVsMOMappings", agentRow);
                Row moRow = dobj.getRow("ManagedObject", agentVsMORow);

                if (moRow != null) {

                    agentMap.put("AGENT_MONAME", (String) moRow.get("NAME"));
                    agentMap.put("AGENT_MODISPLAYNAME", (String) moRow.get("DISPLAYNAME"));
                    agentMap.put("MOID", ((Long) moRow.get("MOID")).toString());

                    Row agentIPRow = dobj.getRow("TopoObject", moRow);
                    if (agentIPRow != null) {
                        agentMap.put("MAPPED_IPADDRESS", (String) agentIPRow.get("IPADDRESS"));
                    } else {
                        agentMap.put("MAPPED_IPADDRESS", "");
                    }

                } else {
                    agentMap.put("MAPPED_IPADDRESS", "");
                    if (agentVsMORow != null) {
                        agentMap.put("MOID", ((Long) agentVsMORow.get("DEFAULTMAPPINGID")).toString());//unmapped agents take the default mapping id
                    }
                }

                String status = ((Integer) agentRow.get("STATUS")).toString();
                agentMap.put("STATUS", status);
                agentMap.put("STATUSMSG", getStatusMessage(status));

                int type = ((Integer) agentRow.get("TYPE")).intValue();
                agentMap.put("AGENTTYPE", getAgentTypeDetail(type));

                // Cached time first, as in the other list methods; here only the formatted time is
                // returned.
                Long lastUpdatedTime = getLastUpdateTimeFromCache(agentKey); 
                if ( lastUpdatedTime <= 0) {
                	lastUpdatedTime = (Long) agentRow.get("LASTUPDATEDTIME");
                }            
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);                
                agentMap.put("LASTUPDATEDTIME", lastUpdatedTimeStr);

                if (NmsUtil.isMSPCentral) {

                    long probeID = (Long) agentRow.get("PROBEID");
                    String customerID = agentRow.getString("CUSTOMERNAME");

                    if (!probeIDVsProbeName.containsKey(probeID)) {
                        probeIDVsProbeName.put(probeID, OpmeeHandler.getInstance().getProbeDisplayName(probeID));
                    }
                    agentMap.put("PROBENAME", probeIDVsProbeName.get(probeID));

                    if (isCustomerNameNeeded) {
                        if (!customerIDVsCustomerName.containsKey(customerID)) {
                            customerIDVsCustomerName.put(customerID, OpmeeHandler.getInstance().getCustomerName(customerID));
                        }
                        agentMap.put("CUSTOMERNAME", customerIDVsCustomerName.get(customerID));
                    }

                }

                if (status.equals("1")) {//uninstalling Agent
                    unInstallAgentList.add(agentMap);
                    continue;
                }
                validAgentList.add(agentMap);
            }

            toRet.put("installedAgents", validAgentList);
            toRet.put("uninstalledAgents", unInstallAgentList);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Names the agent type ids used by updateAgentType; any other id gives an empty string.
     */
    public static String getAgentTypeDetail(int type) {

        String agentType = "";

        if (type == 1) {
            agentType = "Idle Agent";
        } else if (type == 2) {
            agentType = "Log File Agent";
        } else if (type == 3) {
            agentType = "Monitoring Agent";
        }

        return agentType;
    }

    /**
     * Lists the key and host name of every agent except those with status 1, the uninstalling
     * ones.
     */
    public static List getAllAgentHostNames() {

        List toRet = new ArrayList();

        try {

            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));

            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            sqi.addSelectColumn(new Column("AgentObject", "HOSTNAME"));

            DataObject dobj = DataAccess.get(sqi);

            Iterator agentItr = dobj.getRows("AgentObject");

            while (agentItr.hasNext()) {

                Row agentRow = (Row) agentItr.next();

                int status = ((Integer) agentRow.get("STATUS")).intValue();

                if (status != 1) {
                    Map agentMap = new HashMap();
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();
                    String hostName = (String) agentRow.get("HOSTNAME");
                    agentMap.put("agentKey", agentKey);
                    agentMap.put("deviceName", hostName);
                    toRet.add(agentMap);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }

    /**
     * Decides whether a device reported by an agent may be discovered, returning null for a
     * missing name or address. Otherwise canProceedDiscover is true unless an existing node
     * matches by name, address, display name or DNS name. A matching MON-AGENT device with the
     * same DNS name is the reinstall case and may proceed; for a different DNS name, oldDNSName is
     * returned to the caller.
     */
    public static Map allowAgentDevDiscovery(String deviceName, String ipaddress, String displayName, String ipAddressList) {

        if (deviceName == null || deviceName.equals("") || ipaddress == null || ipaddress.equals("")) {
            return null;
        }

        Map resultMap = new HashMap();
        resultMap.put("canProceedDiscover", "true");

        Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayNameVIAAgent(displayName, deviceName);
        deviceName = deviceProps.getProperty("DeviceName", deviceName);
        displayName = deviceProps.getProperty("DisplayName", displayName);

        String domainName = NetWatchUtil.getDomainName("");
        String opmObjName = NetWatchUtil.getRealName(deviceName, domainName).toLowerCase().trim();
        // The address list has spaces removed and is split on commas; empty or null input gives no
        // extra addresses.
        String[] ipAddrList = (ipAddressList != null && !ipAddressList.equals("")) ? ipAddressList.replace(" ", "").split(",") : new String[0];

        String ipAddrName = "";

        ResultSet rs = null;
        PreparedStatement stmt = null;
        int queryIndex = 0;

        try {

            String query = "Select AGENTTYPE,Node.DNSNAME from TopoObject INNER JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME INNER JOIN Node ON ManagedObject.NAME=Node.NAME where (ManagedObject.NAME like ?";

            // The number of placeholders depends on the inputs, and the binding below must follow
            // the same order. With an address and two extra addresses, the IN list has three
            // placeholders: first the address, then each listed one. With a display name as well,
            // the query has seven parameters in all.
            if (ipaddress != null && !ipaddress.equals("")) {

                query = query + " OR ManagedObject.NAME = ? OR IPADDRESS in (?";

                // Name matching uses lower-cased real names for both the device name and the
                // address.
                ipAddrName = NetWatchUtil.getRealName(ipaddress, domainName).toLowerCase().trim();

                if (ipAddrList.length > 0) {
                    for (int i = 0; i < ipAddrList.length; i++) {
                        query = query + ",?";
                    }
                }

                query = query + ")";
            }

            if (!displayName.equals("")) {
                query = query + " OR ManagedObject.DISPLAYNAME = ?";
            }
            // The DNS name is compared with the raw device name, which is bound last.
            query = query + " OR Node.DNSNAME = ?)";
            query = query + "  AND ISNODE='true'";

            stmt = ConnectionPool.getInstance().getPreparedStatement(query);

            queryIndex++;
            stmt.setString(queryIndex, opmObjName);

            if (ipaddress != null && !ipaddress.equals("")) {

                queryIndex++;
                stmt.setString(queryIndex, ipAddrName);

                queryIndex++;
                stmt.setString(queryIndex, ipaddress);

                if (ipAddrList.length > 0) {
                    for (int i = 0; i < ipAddrList.length; i++) {
                        queryIndex++;
                        stmt.setString(queryIndex, ipAddrList[i]);
                    }
                }
            }

            if (!displayName.equals("")) {
                queryIndex++;
                stmt.setString(queryIndex, displayName);
            }
            
            queryIndex++;
            stmt.setString(queryIndex, deviceName);
            
            rs = stmt.executeQuery();

            // Only the first matching node is examined.
            if (rs.next()) {

                resultMap.put("canProceedDiscover", "false");

                String agentType = rs.getString("AGENTTYPE");
                String dnsName = rs.getString("DNSNAME");

                if (agentType != null && agentType.equals("MON-AGENT")) {

                    if (dnsName != null && dnsName.equalsIgnoreCase(deviceName)) { //Reinstall Agent Case

                        resultMap.put("canProceedDiscover", "true");                        
                        resultMap.put("reinstall", "true");
                        AgentLogger.printLog(AgentLog.CRITICAL, "OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device " + deviceName);

                    } else {
                        resultMap.put("oldDNSName", dnsName);
                    }

                }
            }

        } catch (Exception e) {

            // On error, the device is not allowed to be discovered.
            resultMap.put("canProceedDiscover", "false");
            AgentLogger.printErr(AgentLog.CRITICAL, "OPMAGENT-DEVICE DISCOVERY:: Error Occured on identifying whether the agent device is Already exists in OpManager: device :" + deviceName, e);

        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }

        return resultMap;
    }

    /**
     * Keys of every agent except status 1, the uninstalling ones.
     */
    public static List getAllAgentKeys() {

        List<String> toRet = new ArrayList<String>();

        try {

            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));

            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));

            DataObject dobj = DataAccess.get(sqi);

            Iterator agentItr = dobj.getRows("AgentObject");

            while (agentItr.hasNext()) {

                Row agentRow = (Row) agentItr.next();

                int status = ((Integer) agentRow.get("STATUS")).intValue();
                if (status != 1) {
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();
                    toRet.add(agentKey);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }

    /**
     * Keys of agents joined to a mapping and to a managed device, filtered by a STATUS condition
     * against 1 and by MANAGED equal to true.
     */
    public static List getAllDevMappedAgents() {

        List<String> toRet = new ArrayList<String>();

        try {

            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));

            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "AGENTID"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "MOID"));
            sqi.addSelectColumn(new Column("ManagedObject", "MOID"));
            sqi.addSelectColumn(new Column("ManagedObject", "MANAGED"));

            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 2));
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

            Criteria keyCrit1 = new Criteria(new Column("AgentObject", "STATUS"), 1, 1);
            Criteria keyCrit2 = new Criteria(new Column("ManagedObject", "MANAGED"), "true", 0);
            sqi.setCriteria(keyCrit1.and(keyCrit2));

            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");

            while (agentItr.hasNext()) {

                Row agentRow = (Row) agentItr.next();
                toRet.add(((Long) agentRow.get("AGENTKEY")).toString());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return toRet;
    }

    /**
     * Maps the agent to the device and only then sets type 3, which getAgentTypeDetail names
     * Monitoring Agent. If the type update fails, the new mapping stays.
     */
    public static boolean updateAgentTypeAndMoMapping(String agentKey, Long mappedDevMoid) {

        if (AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)) {
            return AgentDetailsUtil.updateAgentType(agentKey, 3);
        }
        return false;
    }

    /**
     * Returns whether the device's status poll is active, and its period, from the device's SPOLL
     * polled-data row. An empty map means no name was given, no row matched, or the query failed.
     */
    public static Map getSPollInfo(String devMoName) {

        Map spollInfo = new HashMap();

        if (devMoName == null || devMoName.equals("")) {
            return spollInfo;
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            String query = "Select ACTIVE,PERIOD from PolledData where AGENT=? AND PROTOCOL='SPOLL' AND OID='2.2.1.16'";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, devMoName);
            rs = stmt.executeQuery();

            if (rs.next()) {
                spollInfo.put("pollEnabled", Boolean.parseBoolean(rs.getString("ACTIVE")));
                spollInfo.put("pollPeriod", rs.getInt("PERIOD"));
            }

        } catch (Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "getSPollInfo:: Error Occured on getting statusPoll Info for device: " + devMoName, e);
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }

        return spollInfo;
    }
    
    /**
     * Reads the agent's last update time, kept as text by AgentAvailabilityHandler; a stored 12345
     * gives 12345. A missing entry, or text that is not a number, yields 0, which every caller
     * treats as no cached value and replaces with the database time.
     */
    public static long getLastUpdateTimeFromCache(String agentKey){
		
		long ret = 0l;// 0 when the agent has no cached time
		String lastUpdatedTime = AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
		try{
			if(lastUpdatedTime != null){
				ret = Long.valueOf(lastUpdatedTime);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
}
