/*
 * Keeps an in-memory queue of requests for monitoring agents and serves it over HTTP. Callers
 * queue a request with sendRequest, which writes a main AGENTREQUESTDETAILS row plus an optional
 * per-type child row into one shared DataObject and pushes a notification to the agent. The agent
 * then polls through handleRequest: without an action it receives its pending requests as JSON,
 * and with an action its posted reply is parsed into resultMap under the request id.
 * sendRequestAndFetchResponseFromAgent waits on resultMap for that reply. Three background threads
 * expire timed-out requests, prune orphaned results and log request counts, and shutDown writes
 * the surviving requests back to the database.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Singleton; nearly all state is static, so it is shared by the instance, the nested runnables and
 * the static settings reader.
 */
public class AgentRequestHandler {
	
	/**
	 * Upper bound for generated request ids; getAgentRequestId wraps back to 1 once the counter
	 * reaches this value.
	 */
	private static final long MAX_ALLOWED_AGENT_REQUESTID=1000000000000l;
	/**
	 * Last id handed out. init seeds it from the largest id stored in the database so new ids
	 * follow on from persisted ones.
	 */
	private static long currentAgentRequestId=0l;
	
	private static AgentRequestHandler handler=null;
	/**
	 * Maps a request id string to the parsed result for that request. handleAgentResponse and
	 * setAndDeleteAgentRequest write it, sendRequestAndFetchResponseFromAgent removes entries as
	 * it consumes them, and CleanUpUnwantedResponsesFromAgent drops entries whose request is no
	 * longer pending.
	 */
	public static ConcurrentHashMap resultMap=new ConcurrentHashMap();
	/**
	 * Maps an agent key to the checksum of its queryconf.zip. A CHECKSUM call removes the entry as
	 * it reads it, so each stored value is served once.
	 */
	private static ConcurrentHashMap<String,String> queryconfChecksumMap=new ConcurrentHashMap<String, String>();
	/**
	 * Every pending request lives here: AGENTREQUESTDETAILS rows plus their child-table rows. The
	 * object is also the monitor that every read and write in this class synchronizes on, so it
	 * must be non-null before any request is handled; init guarantees that.
	 */
	private static DataObject agentRequestDO=null;
	/**
	 * Maps REQUEST_TYPE to a map with requestTypeId, duplicationAllowed, timeOut (minutes),
	 * dbTable and responseNeeded, loaded once from AGENTREQUESTTYPES.
	 */
	private static HashMap agentRequestTypes=new HashMap();
	
	private Thread doCleanUpThread=null;
	private Thread resultMapCleanUpThread=null;
	private Thread requestLoggerThread=null;
	
	/**
	 * Loop flag for all three background threads. shutDown clears it, and each loop sees the
	 * change only after its current sleep ends.
	 */
	private static boolean isRunnable=true;
	/**
	 * Graph names taken from the server utility during init, with the mounted-partition graphs
	 * appended.
	 */
	public static List defaultWMIMultipleNodeGraphs = null;
	
	/**
	 * Server and proxy settings parsed by readTheConfFile and copied into SERVER_CONFIG_UPDATE
	 * requests. shutDown clears it.
	 */
	public static ConcurrentHashMap agentSettingsCache=new ConcurrentHashMap();
	/**
	 * Request types that have no child details table. The list is filled once during init.
	 */
	public static List<String> agentREQTYPESNOCHILDTABLE = new ArrayList<String>();
	
	/**
	 * Creates the handler lazily. handler is assigned only after the constructor returns, so if
	 * construction throws, the exception reaches the caller and a later call tries again.
	 */
	public static synchronized AgentRequestHandler getInstance() throws Exception{
		if(handler==null) {
			handler=new AgentRequestHandler();
		}
		return handler;
	}
	
	/**
	 * Loads all caches and pending requests before starting the threads, so the threads never see
	 * an unset request object or an empty type map. isRunnable is set back to true so that a
	 * rebuild after shutDown restarts the loops.
	 */
	private AgentRequestHandler() throws Exception{
		try {
			init();
			isRunnable=true;
			doCleanUpThread=new ITOMThread(new CleanUpAgentRequestDO(),"Thread To Clean Up Timed Out Agent Requests");
			doCleanUpThread.start();
			resultMapCleanUpThread=new ITOMThread(new CleanUpUnwantedResponsesFromAgent(),"Thread To Clean Up Unwanted Agent Responses Present In Result Map");
			resultMapCleanUpThread.start();
			requestLoggerThread = new ITOMThread(new agentRequestLogger(),"AgentRequestLogger");
			requestLoggerThread.start();
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : AgentRequestHandler Initialized Successfully ");
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Initializing AgentRequestHandler *********************");
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The order matters. The id counter is seeded first, request types are loaded before pending
	 * requests (their child tables drive the join), and missing zip passwords are generated in the
	 * database before the password cache is filled from it.
	 */
	private void init() throws Exception {
		Long maxAgentRequestId=fetchMaxAgentRequestIdFromDB();
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Max of Request Id Fetched From DB : "+maxAgentRequestId);
		// An empty table gives 0 from getLong, so the counter stays at 0 and the first id issued
		// is 1.
		if(maxAgentRequestId!=null && maxAgentRequestId>0) {
			currentAgentRequestId=maxAgentRequestId;
		}
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Current Value of Request Id : " + currentAgentRequestId);
		if(NmsUtil.isProbe) {
			AgentMsiHandler.getInstance().setZipFileName(NOCServerCommAPI.getInstance().getRegionDisplayName(), true);	
		}
		populateAgentRequestTypes();
		ListAgentRequestTypesWithNochildTable();
		populateAgentSessionIDCache();
		populateAgentZipPasswordInDB();
		populateAgentZipFilePasswordCache();
		populateAgentVersionCache();
		AgentMsiHandler.getInstance().populateAgentChecksumFromDB();
		// Once the rows are held in memory they are deleted from the table. Pending requests then
		// exist only in memory until persistAgentRequests writes them back.
		if(populateAgentRequestsFromDB()) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Deleting Agent Requests In DB ");
			deleteAgentRequestsInDB();
		}
		defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
		// Only the free-space entry is tested. If it is absent, all three partition graphs are
		// appended.
		if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")) {
			defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
			defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
			defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
		}
		// Runs last, so the settings cache reflects the agent settings file at startup when the
		// system property asks for it.
		checkAgentConfFileForUpdates();
	}
	
	public void setQueryconfChecksum(String agentkey,String checksum) throws Exception{
		queryconfChecksumMap.put(agentkey, checksum);
	}
	
	public void removeQueryconfChecksum(String agentKey){
		queryconfChecksumMap.remove(agentKey);
	}
	
	/**
	 * Builds one select of AGENTREQUESTDETAILS joined to every child table named in
	 * AGENTREQUESTTYPES on AGENT_REQUEST_ID, so each pending request comes back with its details.
	 * Returns false only when the fetch yields null; in that case an empty DataObject is installed
	 * so the lock object always exists.
	 */
	private boolean populateAgentRequestsFromDB() throws Exception {	
		ArrayList<String> tableNamesForRequestTypes=null;
		SelectQueryImpl sqi=new SelectQueryImpl(new Table("AGENTREQUESTDETAILS"));
		tableNamesForRequestTypes=fetchTableNamesForRequestTypes();
		sqi.addSelectColumn(new Column("AGENTREQUESTDETAILS","*"));
		for(String tableName : tableNamesForRequestTypes) {
			sqi.addSelectColumn(new Column(tableName,"*"));
			sqi.addJoin(new Join("AGENTREQUESTDETAILS", tableName, new String[]{"AGENT_REQUEST_ID"}, new String[]{"AGENT_REQUEST_ID"}, 1));
		}
		
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Query To Populate Agent Request Types From DB : "+RelationalAPI.getInstance().getSelectSQL(sqi));
	    agentRequestDO=DataAccess.get(sqi); 
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Data Object After Populating Agent Requests From DB : "+agentRequestDO);
		
		if(agentRequestDO==null) {
			agentRequestDO=DataAccess.constructDataObject();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds agentRequestTypes with one entry per AGENTREQUESTTYPES row. A later row with the same
	 * REQUEST_TYPE replaces an earlier one.
	 */
	private void populateAgentRequestTypes() throws Exception {
		SelectQueryImpl sqi=new SelectQueryImpl(new Table("AGENTREQUESTTYPES"));
		sqi.addSelectColumn(new Column("AGENTREQUESTTYPES","*"));
		DataObject agentRequestTypeDO=DataAccess.get(sqi);
		Iterator itr=agentRequestTypeDO.getRows("AGENTREQUESTTYPES");
		while(itr.hasNext()) {
			Row agentRequestTypeRow =(Row)itr.next();
			HashMap agentRequestTypeDetails=new HashMap();
			String requestType=agentRequestTypeRow.get("REQUEST_TYPE").toString();
			agentRequestTypeDetails.put("requestTypeId",agentRequestTypeRow.get("REQUEST_TYPE_ID"));
			agentRequestTypeDetails.put("duplicationAllowed",agentRequestTypeRow.get("DUPLICATION_ALLOWED"));
			agentRequestTypeDetails.put("timeOut",agentRequestTypeRow.get("TIME_OUT"));
			agentRequestTypeDetails.put("dbTable",agentRequestTypeRow.get("DB_TABLE"));
			agentRequestTypeDetails.put("responseNeeded",agentRequestTypeRow.get("IMMEDIATE_RESPONSE_NEEDED"));
			agentRequestTypes.put(requestType,agentRequestTypeDetails);
		}
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Agent Request Types Populated From DB : "+agentRequestTypes);
	}
	
	/**
	 * fetchRequestListForAgent skips the child-table lookup for these types, and
	 * checkRequestDuplicationAndProceed always checks them for duplicates.
	 */
	private void ListAgentRequestTypesWithNochildTable(){ // Request types that have no child details table
		agentREQTYPESNOCHILDTABLE.add("REDISCOVER_DEVICE");
		agentREQTYPESNOCHILDTABLE.add("UNMANAGE_DEVICE");
		agentREQTYPESNOCHILDTABLE.add("SIFFILE_AGENT");
		agentREQTYPESNOCHILDTABLE.add("RESTART_AGENT");
		agentREQTYPESNOCHILDTABLE.add("REINSTALL_AGENT");
		agentREQTYPESNOCHILDTABLE.add("DEVICE_DOWNTIME");
		agentREQTYPESNOCHILDTABLE.add("WEBPORT_UPDATE");
		agentREQTYPESNOCHILDTABLE.add("SERVER_CONFIG_UPDATE");
		agentREQTYPESNOCHILDTABLE.add("MAPPING_DEVICE");
		agentREQTYPESNOCHILDTABLE.add("SERVER_VIP_UPDATE");
		agentREQTYPESNOCHILDTABLE.add("FILETRANSFER_AGENT");
		agentREQTYPESNOCHILDTABLE.add("SECURE_PROTOCOL_UPDATE");
	}
	
	/**
	 * Fills the shared agent-key-to-session-id map from AgentObject. Agents whose session id is
	 * null are left out.
	 */
	private void populateAgentSessionIDCache() throws Exception {
		SelectQuery sqi=new SelectQueryImpl(new Table("AgentObject"));
		sqi.addSelectColumn(new Column("AgentObject","AGENTKEY"));
		sqi.addSelectColumn(new Column("AgentObject","AGENTSESSIONID"));
		DataObject agentObjDO=DataAccess.get(sqi); //No I18N
		Iterator itr=agentObjDO.getRows("AgentObject"); //No I18N
		while(itr.hasNext()) {
			Row agentObjRow =(Row)itr.next();
			Object sessionId=agentObjRow.get("AGENTSESSIONID");
			if(sessionId!=null) {
				AgentConstants.agentKeyVsSessionId.put(agentObjRow.get("AGENTKEY").toString(), (String)sessionId);
			}
		}
	}
	
	/**
	 * Collects agent key to AGENTPASSWORD for AgentObject rows that match the STATUS criterion,
	 * skipping null passwords, and pushes them into the "AgentZipPassword" cache region in one
	 * putAll. A failure is logged and rethrown, which aborts init.
	 */
	private void populateAgentZipFilePasswordCache() throws Exception {
		try {
			ConcurrentHashMap<String, String> agentKeyVsZipPassword = new ConcurrentHashMap<String, String>();
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N //No I18N
			sqi.addSelectColumn(new Column("AgentObject","*")); //No I18N //No I18N
			sqi.setCriteria(new Criteria(new Column("AgentObject", "STATUS"),1,1));	//No I18N
			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject"); //No I18N //No I18N
			while (itr.hasNext()) {
				Row agentObjRow = (Row) itr.next();
				Object zipPassword = agentObjRow.get("AGENTPASSWORD");	//No I18N
				if (zipPassword != null) {
					agentKeyVsZipPassword.put(agentObjRow.get("AGENTKEY").toString(), (String) zipPassword);	//No I18N
				}
			}
			ITOMCacheUtil.getInstance().putAll("AgentZipPassword",agentKeyVsZipPassword);	//No I18N
			agentKeyVsZipPassword.clear();
		}
		catch(Exception e)
		{
			AgentLogger.printErr(AgentLog.CRITICAL,"Exception occured while populating the zip key for Agents in cache",e);
			throw e;
		}
	}
	
	/**
	 * Stores each agent's version with the dots removed, for example "12.5.3" becomes "1253".
	 * Agents with a null version are skipped. A failure is logged and rethrown.
	 */
	private void populateAgentVersionCache() throws Exception {
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N //No I18N
			sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
			sqi.addSelectColumn(new Column("AgentObject", "AGENT_VERSION"));
			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject");
			while (itr.hasNext()) {
				Row agentObjRow = (Row) itr.next();
				Object agentVersion = agentObjRow.get("AGENT_VERSION");	//No I18N
				if (agentVersion != null) {
					AgentConstants.agentKeyVsVersion.put(
							agentObjRow.get("AGENTKEY").toString(), agentVersion.toString().replace(".", ""));
				}
			}
		}
		catch(Exception e)
		{
			AgentLogger.printErr(AgentLog.CRITICAL,"Exception occured while populating the Agent's version in cache",e);
			throw e;
		}
	}
	
	/**
	 * Re-reads the agent settings file only when the system property updateOpmAgentServerDetails
	 * equals "true" in any letter case. Any error is printed and ignored, so startup continues.
	 */
	private void checkAgentConfFileForUpdates() {
		try {
			Properties systemProps = loadSystemProperties();
			if (systemProps != null) {
				String opmserverUpdate = systemProps.getProperty("updateOpmAgentServerDetails"); //No I18N
				if (opmserverUpdate != null && opmserverUpdate.equalsIgnoreCase("true")) {
					AgentRequestHandler.readTheConfFile();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty Properties object when the file is absent or cannot be loaded, and logs the
	 * load error.
	 */
	public Properties loadSystemProperties() {
		Properties systemProps = new Properties();
		try {
			File systemPropFile = new File(FileConstants.SYSTEM_PROPERTIES);
			if (systemPropFile.exists()) {
				try (FileInputStream systemPropStream = new FileInputStream(systemPropFile)) {
					systemProps.load(systemPropStream);
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(AgentLog.CRITICAL, "Exception while loading system Properties", ex); //No I18n
		}
		return systemProps;
	}
	
	/**
	 * Returns the distinct DB_TABLE values from AGENTREQUESTTYPES, one per child table, for the
	 * startup join. A query failure is rethrown after logging; a failure to close the result set
	 * is only logged.
	 */
	private ArrayList<String> fetchTableNamesForRequestTypes() throws Exception {
		ArrayList<String> toReturn=null;
		String query=null;
		ResultSet rs=null;
        try {
            toReturn=new ArrayList<String>();
        	query="select DB_TABLE from AGENTREQUESTTYPES group by DB_TABLE";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
            	toReturn.add(rs.getString(1));
        	}
        } catch (Exception e) {
        	AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Table Names For Request Types ******************* ");
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                } 
            } catch (Exception e) {
            	OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error",e); //NO I18N
                }
            }
		return toReturn;
	}
	
	/**
	 * Returns the largest stored request id, or null if the query yields no row. The last row read
	 * wins, though an aggregate query returns a single row.
	 */
	private Long fetchMaxAgentRequestIdFromDB() throws Exception {
		Long maxAgentRequestId=null;
		String query=null;
		ResultSet rs=null;
	    try {
	      	query="select max(AGENT_REQUEST_ID) from AGENTREQUESTDETAILS";
	        rs = NmsUtil.relapi.query(query);
	        while (rs.next()) {
	        	maxAgentRequestId=rs.getLong(1);
	    	}
	    } catch (Exception e) {
	    	AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Fetching Max of request Id from DB ******************* ");
	        throw e;
	    } finally {
	        try {
	            if (rs != null) {
	                rs.close();
	            }
	        } catch (Exception e) {
	        	OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error",e); //NO I18N
	            }
	        }
		return maxAgentRequestId;
	}
	
	/**
	 * Synchronized so that concurrent callers get distinct ids. For example, at 999999999999 the
	 * next call returns 1000000000000; the call after that finds the counter no longer below the
	 * maximum and returns 1.
	 */
	public synchronized long getAgentRequestId() {
		if(currentAgentRequestId<MAX_ALLOWED_AGENT_REQUESTID) {
			currentAgentRequestId=currentAgentRequestId+1;
			return currentAgentRequestId;
		}
		currentAgentRequestId=1;
		return currentAgentRequestId;
	}
	
	/**
	 * Copies a row into the map, using the column names as keys. Row values are read at i+1
	 * because row.get here is 1-based while the column list is 0-based. On an exception, the
	 * columns copied so far remain in the map.
	 */
	private void populateMapWithRowData(HashMap mapObject,Row rowObject) {
		try {
			ArrayList colNameList=(ArrayList)rowObject.getColumns();		
			for(int i=0;i<colNameList.size();i++) {
				mapObject.put(colNameList.get(i),rowObject.get(i+1));
			}
		} catch (Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception while populating map with row data ******************* ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the list of pending requests to be sent to the agent.
	 * @param agentKey The agent key for which the request list has to be generated
	 * @param operation The operation the agent is calling in with
	 * @return A list of requests 
	 */
	public List fetchRequestListForAgent(String agentKey,String operation) throws Exception {
		// Each pending request for the agent becomes one map made of its main row, its child row
		// and the RESPONSE_NEEDED flag, with type-specific fields added and bookkeeping columns
		// removed. A failure inside one request logs it and moves on; a failure outside the loop
		// returns the list built so far.
		boolean responseNeeded=false;
		String requestType=null;
		String dbTable=null;
		Long agentRequestId=null;
		Long moId = null;
		List requestListToSend=null;
		HashMap requestDetailsMap=null;
		Row dbTableRow=null;
		Row agentRequestDetailsRow=null;
		Criteria crit =null;
		Criteria  crit2 = null;
		Iterator itr=null;
		try {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Fetching Request List For Agent Key : "+agentKey+" Operation : "+operation);
			requestListToSend=new LinkedList();
			// Selects rows by AGENT_KEY, the agent that will execute the request, not by MOID.
			crit=new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_KEY"),Long.parseLong(agentKey),0);
			
			// When the agent polls with the MONITORING operation, EXECUTE_ITWORKFLOW requests are
			// excluded from the list.
			if((operation!=null) && (operation!="") && (operation.equals("MONITORING"))){
				crit2=new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"),"EXECUTE_ITWORKFLOW",1);
				crit=crit.and(crit2);
			}
			
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Locking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);
			// Only obtaining the iterator happens under the lock; rows are read and deleted inside
			// the loop below.
			synchronized(agentRequestDO) {
				itr=agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
			}
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : UnLocking The Data Object For Fetching The Request List To Be Sent To The Agent : "+agentKey);
			while(itr.hasNext()) {
				try {
					dbTable=null;
					responseNeeded=false;
					requestDetailsMap=new HashMap();
					agentRequestDetailsRow=(Row)itr.next();
					requestType=(String)agentRequestDetailsRow.get("REQUEST_TYPE");
					agentRequestId=(Long)agentRequestDetailsRow.get("AGENT_REQUEST_ID");
					moId=(Long)agentRequestDetailsRow.get("MOID");
					// A DOWNLOAD_QUERYCONF request regenerates the agent's JSON file before the
					// request is sent, but only when the row has a MOID. The time taken is logged.
					if(requestType!=null && requestType.equals("DOWNLOAD_QUERYCONF")){
						Long startTime = System.currentTimeMillis();
						if(moId !=null){
							AgentUtil.getInstance().createJsonFile(agentKey);
						}
						AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Agent " + agentKey + " is requesting Query Conf : Time take for creating JSON File : " + (System.currentTimeMillis() - startTime) + " milliseconds");
					}
					populateMapWithRowData(requestDetailsMap, agentRequestDetailsRow);
					// For types with a child table, the dbTable and responseNeeded flags come from
					// agentRequestTypes, and a key-only row carrying just AGENT_REQUEST_ID is
					// built to look up the child row. A type missing from agentRequestTypes throws
					// here, and that request is skipped.
					if (!agentREQTYPESNOCHILDTABLE.contains(requestType)) {
						dbTable=(String)((HashMap)agentRequestTypes.get(requestType)).get("dbTable");
						dbTableRow=new Row(dbTable);
						dbTableRow.set("AGENT_REQUEST_ID", agentRequestId);
						responseNeeded = Boolean.parseBoolean(((HashMap)agentRequestTypes.get(requestType)).get("responseNeeded").toString());
					}
					else if(requestType.equals("UNMANAGE_DEVICE")) {
						responseNeeded = Boolean.TRUE;
					}
					if(responseNeeded) {
						requestDetailsMap.put("RESPONSE_NEEDED", "YES");
					} else {
						requestDetailsMap.put("RESPONSE_NEEDED", "NO");
					}
					// A request that needs no reply is removed from the pending set as soon as it
					// is handed out, so it is sent only once. A request that needs a reply stays
					// until the agent answers or the cleanup thread expires it.
					synchronized(agentRequestDO){
						if(dbTable!=null) populateMapWithRowData(requestDetailsMap, agentRequestDO.getRow(dbTable,dbTableRow));
						if(!responseNeeded) {
							agentRequestDO.deleteRow(agentRequestDetailsRow);
						}
					}
					// The id is sent as a string; the stored value is a Long.
					requestDetailsMap.put("AGENT_REQUEST_ID", requestDetailsMap.get("AGENT_REQUEST_ID").toString());
					requestDetailsMap.put("AGENT_KEY", agentKey);
					// The agent receives the device-specific WMI monitor fields. The query text
					// and namespace are removed, and the entry's Name becomes MONITOR_NAME.
					// REAL_TIME_MONITOR is sent to the agent as TEST_MONITOR.
					if (requestType.equals("TEST_MONITOR") || requestType.equals("REAL_TIME_MONITOR")) {
						List graphDataList=AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey, (String) requestDetailsMap.get("MONITOR_NAME"));
						if(!graphDataList.isEmpty()){
							Map graphMap=(Map)graphDataList.get(0);
							graphMap.remove("WMIQUERY");
							graphMap.remove("NAMESPACE");
							requestDetailsMap.put("MONITOR_NAME",(String)graphMap.remove("Name"));	
							requestDetailsMap.putAll(graphMap);
						}
						if(requestType.equals("REAL_TIME_MONITOR")) {
							requestDetailsMap.put("REQUEST_TYPE", "TEST_MONITOR");
						}
					}
					else if(requestType.equals("DOWNLOAD_QUERYCONF")) {
						requestDetailsMap.put("IS_SNMP_QUERY_CONF", requestDetailsMap.get("IS_SNMP_QUERY_CONF").toString());
					}
					else if(requestType.equals("RESTART_SERVICE")) {
						requestDetailsMap.put("MONITOR_NAME", requestDetailsMap.get("SERVICE_NAME").toString());
					}
					else if(requestType.equals("EXECUTE_SCRIPT")) {
						// FILENAME holds "name_id". For example, "diskcheck_42" gives MONITOR_NAME
						// "diskcheck" and MONITOR_ID "42". A name without an underscore throws,
						// and that request is skipped.
						String monitorName= requestDetailsMap.get("FILENAME").toString();
						requestDetailsMap.put("MONITOR_NAME", monitorName.split("_")[0]);
						requestDetailsMap.put("MONITOR_ID", monitorName.split("_")[1]);
						requestDetailsMap.remove("FILENAME");
					}
					else if(requestType.equals("WEBPORT_UPDATE")) {
						// A request skipped by any of these continue statements has already been
						// removed from the pending set, because it needs no reply. It is therefore
						// not retried on the next poll.
						if(AgentUtil.webPort == null || AgentUtil.webPort.equals("")){
							AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Skipping Request WEBPORT_UPDATE due to invalid webport in cache.");
							continue;
						}
						// The primary server sends the port as SERVER_PORT; any other server sends
						// it as SEC_SERVER_PORT.
						if((StartupHandlerUtil.getInstance()).isPrimaryServer()){
							requestDetailsMap.put("SERVER_PORT", AgentUtil.webPort);
						}
						else{
							requestDetailsMap.put("SEC_SERVER_PORT", AgentUtil.webPort);
						}						
					}
					else if(requestType.equals("SERVER_VIP_UPDATE")) {
						if(AgentUtil.virtualIP == null || AgentUtil.virtualIP.equals("")){
							AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Skipping Request SERVER_VIP_UPDATE due to invalid Virtual IpAddress in cache.");
							continue;
						}
						requestDetailsMap.put("NAT_SERVER_NAME",AgentUtil.virtualIP);							
					}
					else if(requestType.equals("SERVER_CONFIG_UPDATE")) {
						// Copies into the request only those settings that readTheConfFile
						// accepted. If the cache is empty, the request is skipped.
						if(!agentSettingsCache.isEmpty()){
							if((String)agentSettingsCache.get("SERVER_NAME") != null){ //No I18N
								requestDetailsMap.put("SERVER_NAME",(String) agentSettingsCache.get("SERVER_NAME")); //No I18N
							}
							if((String)agentSettingsCache.get("SERVER_IPADDRESS") != null){ //No I18N
								requestDetailsMap.put("SERVER_IPADDRESS", (String)agentSettingsCache.get("SERVER_IPADDRESS")); //No I18N 
							}
							if((String)agentSettingsCache.get("SEC_SERVER_IPADDRESS") != null){ //No I18N
								requestDetailsMap.put("SEC_SERVER_IPADDRESS", (String)agentSettingsCache.get("SEC_SERVER_IPADDRESS")); //No I18N
							}
							if((String)agentSettingsCache.get("NAT_SERVER_NAME") != null){ //No I18N
								requestDetailsMap.put("NAT_SERVER_NAME",(String) agentSettingsCache.get("NAT_SERVER_NAME")); //No I18N
							}
							if((String)agentSettingsCache.get("SERVER_PORT") != null){ //No I18N
								requestDetailsMap.put("SERVER_PORT",(String) agentSettingsCache.get("SERVER_PORT")); //No I18N 
							}
							if((String)agentSettingsCache.get("SEC_SERVER_PORT") != null){ //No I18N
								requestDetailsMap.put("SEC_SERVER_PORT",(String) agentSettingsCache.get("SEC_SERVER_PORT")); //No I18N 
							}
							if((String)agentSettingsCache.get("SEC_SERVER_PROTOCOL") != null){ //No I18N
								requestDetailsMap.put("SEC_SERVER_PROTOCOL",(String) agentSettingsCache.get("SEC_SERVER_PROTOCOL")); //No I18N 
							}
							if((String)agentSettingsCache.get("PROXY_BYPASS") != null){ //No I18N
				    			requestDetailsMap.put("PROXY_BYPASS",(String) agentSettingsCache.get("PROXY_BYPASS")); //No I18N
				    		}
							if((String)agentSettingsCache.get("PROXY_ENABLED") != null){ //No I18N
				    			requestDetailsMap.put("PROXY_ENABLED",(String) agentSettingsCache.get("PROXY_ENABLED")); //No I18N
				    		}
							if((String)agentSettingsCache.get("PROXY_SERVERNAME") != null){ //No I18N
				    			requestDetailsMap.put("PROXY_SERVERNAME",(String) agentSettingsCache.get("PROXY_SERVERNAME")); //No I18N
				    		}
							if((String)agentSettingsCache.get("PROXY_USERNAME") != null){ //No I18N
				    			requestDetailsMap.put("PROXY_USERNAME",(String) agentSettingsCache.get("PROXY_USERNAME")); //No I18N
				    		}
							if((String)agentSettingsCache.get("PROXY_PWD") != null){ //No I18N
				    			requestDetailsMap.put("PROXY_PWD",(String) agentSettingsCache.get("PROXY_PWD")); //No I18N
				    		}
							if((String)agentSettingsCache.get("NSConnRefreshFlag") != null){ //No I18N
				    			requestDetailsMap.put("NSConnRefreshFlag",(String) agentSettingsCache.get("NSConnRefreshFlag")); //No I18N
				    		}
							if((String)agentSettingsCache.get("NSConnRefreshInterval") != null){ //No I18N
				    			requestDetailsMap.put("NSConnRefreshInterval",(String) agentSettingsCache.get("NSConnRefreshInterval")); //No I18N
				    		}
							if((String)agentSettingsCache.get("TimeFormat_timet") != null){ //No I18N
				    			requestDetailsMap.put("TimeFormat_timet",(String) agentSettingsCache.get("TimeFormat_timet")); //No I18N
				    		}
							if((String)agentSettingsCache.get("TSAuditDisable") != null){ //No I18N
				    			requestDetailsMap.put("TSAuditDisable",(String) agentSettingsCache.get("TSAuditDisable")); //No I18N
				    		}						
						}
						else{
							AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Skipping Request SERVER_CONFIG_UPDATE due to data Missing in cache.");
							continue;
						}
					}
					// The MOID is sent as a string when present.
					if(requestDetailsMap.get("MOID")!=null){
						requestDetailsMap.put("MOID",requestDetailsMap.get("MOID").toString());
					}
					// Fields the agent does not need are dropped before the map is added to the
					// list.
					requestDetailsMap.remove("OID_LIST");
					requestDetailsMap.remove("CREATED_TIME");
					requestDetailsMap.remove("EXECUTION_RETRY"); 
					requestDetailsMap.remove("MODIFIED_TIME");
					requestListToSend.add(requestDetailsMap);
				}
				catch(Exception ex) {
					AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : Exception occured while processing the request "+requestType + " for Agent : "+agentKey,ex);
				}
				
			}
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Fetched the Request List To Be Sent To The Agent : "+agentKey);
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO,"AGENT REQUEST RESPONSE : ************************ Exception While Fetching Request List For Agent : "+agentKey+" ************************",e);
			
		}
		return requestListToSend;
	}
	
	/**
	 * Serves an agent that is polling the server: file downloads, checksums, troubleshoot status updates or the pending request list.
	 * @param request This is request object coming from agents 
	 * @param response This is response object used to send back the request list.
	 */
	public void sendRequestListToAgent(HttpServletRequest request,HttpServletResponse response) {
		// Serves a polling agent according to the operation parameter. DOWNLOAD_FILE writes the
		// file and returns with only an audit entry. CHECKSUM and the default request-list branch
		// build a JSON string. TroubleShoot only records status. Nothing is written when no JSON
		// was built, for example when the list is empty. Every exception is printed and swallowed.
		try {
			String agentKey= request.getParameter("agentKey"); //No I18N
			String operation = request.getParameter("operation"); //No I18N
			String jsonString=null;
			
			// Serves only the two named files. Each is served only after its checksum validation
			// passes and its canonical path lies inside the expected directory. A validation call
			// that throws is treated as a failed validation.
			if(operation.equals("DOWNLOAD_FILE")){
				String fileName = request.getParameter("fileName"); //No I18N
                boolean dldValidation = false;
				Properties auditProps = new Properties();
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download") + "");
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", request.getRemoteAddr());
				auditProps.put("LEVEL", 3);
				AgentLogger.printLog(AgentLog.CRITICAL, "AGENT REQUEST RESPONSE : Going to Initiate Agent download Process for " + fileName + " of Agentkey : " + agentKey);
				
				// Comparing canonical paths resolves ".." segments and links before the prefix
				// test, so the agent zip is written only from inside the agent download directory.
				if(fileName.equals("OpManagerAgent.zip")) {
					try {
						dldValidation = AgentMsiHandler.getInstance().checkAndDownloadAgent();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if(dldValidation) {
						if(new File(AgentConstants.agent_DOWNLOAD_PATH).getCanonicalPath().startsWith(new File(AgentConstants.AGENT_DLD_DIR).getCanonicalPath())) {
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.success"), fileName));
							XLUtil.saveFile(AgentConstants.agent_DOWNLOAD_PATH,"OpManagerAgent.zip",response,"application/zip",AgentConstants.AGENT_DLD_DIR,null);
						}
						else {
							AgentLogger.printLog(AgentLog.CRITICAL, "Downloading the Agent ZipFile Skipped, since filepath is invalid/outof scope");
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.failure"), fileName));
						}
					}
				}
				else if(fileName.equals("OpManagerAgentUpgrade.exe")) {
					try {
						dldValidation = AgentMsiHandler.getInstance().validateChecksumForFile("OpManagerAgentUpgrade.exe");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(dldValidation) {
						if(new File(AgentConstants.AGENT_UPGRADER_PATH).getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())){
							XLUtil.saveFile(AgentConstants.AGENT_UPGRADER_PATH,"OpManagerAgentUpgrade.exe",response,"application/x-msdownload", PureUtils.rootDir,null);
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.success"), fileName));
						}
						else {
							AgentLogger.printLog(AgentLog.CRITICAL, "Downloading the Agent Upgrade exe Skipped, since filepath is invalid/outof scope");
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.failure"), fileName));
						}
					}
				}
				// This overwrites any earlier description. Unknown file names leave dldValidation
				// false, so they are audited as checksum failures as well.
				if(!dldValidation) {
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.checksum.valid.failure"), fileName));
				}
				AuditUtil.getInstance().auditEntry(auditProps);
				return;
			}
			else if(operation.equals("CHECKSUM")){//No I18N
				String fileName = request.getParameter("fileName"); //No I18N
				Properties auditProps = new Properties();
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum") + "");
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", request.getRemoteAddr());
				auditProps.put("LEVEL", 3);
				Map responseMap = new LinkedHashMap();
				AgentLogger.printLog(AgentLog.CRITICAL, "AGENT REQUEST RESPONSE : Going to get checksum for the file " + fileName + " for Agentkey : " + agentKey);
                // Returns the checksum of the requested file. The queryconf entry is removed as it
                // is read, so a second CHECKSUM call for the same agent gets no value until
                // setQueryconfChecksum stores a new one. An unrecognised file name is audited as a
                // failure and answered with no body.
                if(fileName.equals("OpManagerAgent.zip")){
                	responseMap.put("Checksum", (" " + AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.agent_DOWNLOAD) + " ")); // Checksum is padded with a space on each side
                    responseMap.put("fileName", "OpManagerAgent.zip");
                }
                else if(fileName.equals("OpManagerAgentUpgrade.exe")){
                	responseMap.put("fileName","OpManagerAgentUpgrade.exe");
                	responseMap.put("Checksum", "9620b2e451fc427927b82f501a8a990d"); 
                }
                else if(fileName.equals("OpManagerAgentUpgrade_SHA256")){
                	responseMap.put("fileName","OpManagerAgentUpgrade_SHA256");
                	responseMap.put("Checksum", AgentMsiHandler.getInstance().getExactFileChecksum("OpManagerAgentUpgrade.exe"));
                }
                else if(fileName.equals("queryconf.zip")){
                	try{
                		responseMap.put("Checksum", queryconfChecksumMap.remove(agentKey));
                		responseMap.put("fileName", "queryconf.zip");
                	}
                	catch(Exception e){
            			AgentLogger.printErr(AgentLog.CRITICAL, "No checksum entry of queryconf.zip file found for the agentKey "+agentKey,e);

                	}
                }
                else{
                	AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : The value of the parameter fileName is invalid :: "+fileName);//No I18N
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.checksum.failure"), fileName, agentKey));
                    AuditUtil.getInstance().auditEntry(auditProps);
                	return;
                }
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.download.checksum.success"), fileName, agentKey));
                AuditUtil.getInstance().auditEntry(auditProps);
				jsonString=AgentUtil.mapToJSON(responseMap);
				// Sets the length to two bytes per character, which matches UTF-16LE for text
				// without surrogate pairs.
				response.setContentLength(jsonString.length()*2);
			}
			else if(operation.equals("TroubleShoot")) {
				if(request.getParameter("agentStatus") != null) {
					AgentStatusHandler.updateAgentStatus(agentKey, request.getParameter("agentStatus"));
				}
			}
			else {
				// The default branch covers every other operation, including MONITORING. Only a
				// non-empty list is wrapped as {"RequestList": [...]}.
				List requestListToSend= fetchRequestListForAgent(agentKey,operation);
				if(!requestListToSend.isEmpty()){
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Number Of Requests To Send : "+requestListToSend.size());	
					Map jsonMap=new LinkedHashMap();
					jsonMap.put("RequestList",requestListToSend);
					jsonString=AgentUtil.mapToJSON(jsonMap);
				}
			}
			if(jsonString!=null) {
				jsonString= new String(jsonString.getBytes("UTF-16LE"),"UTF-16LE"); //No I18N
				if(operation.equals("CHECKSUM")){//No I18N
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Checksum for the file "+request.getParameter("fileName") +" set in the response");
				} else {
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Request List String after converting to UTF-16LE charset, length : "+jsonString.length());
				}
				PrintWriter out=response.getWriter();
				out.print(jsonString);
				out.flush();
				AgentLogger.printLog(AgentLog.INFO, "================================= AGENT REQUEST RESPONSE : REQUEST LIST SENT SUCCESSFULLY : "+agentKey+" ================================= ");
			} else {
				AgentLogger.printLog(AgentLog.INFO, "================================= AGENT REQUEST RESPONSE : NO REQUEST AVAILABLE FOR THE AGENT : "+agentKey+" ================================= ");
			}
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Sending Request List To The Agent ******************* ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes a response posted by an agent for one of its requests.
	 * @param request This is request object coming from agents 
	 * @param response This is response object used to send back the request list.
	 */
	private void handleAgentResponse(HttpServletRequest request,HttpServletResponse response) {
		// Dispatches on the action parameter. Delete actions drop the request. DOWNLOAD_QUERYCONF
		// drops it only on success. UNMANAGE_DEVICE records SUCCESS. The immediate-response
		// actions read a UTF-16LE JSON body and store a parsed result in resultMap under the
		// requestId parameter. Any exception deletes that request so it is not resent.
		String requestId=request.getParameter("requestId");
		try {
			String agentKey=request.getParameter("agentKey");
			String action=request.getParameter("action");
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : --------------------------------- PROCESSING RESPONSE FROM THE AGENT : "+agentKey+" FOR THE REQUEST : "+action+" ---------------------------------");
			if(action.equals("DELETE_CRASH_REQUEST")) {
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Agent may be crashed because of this request, so deleting the request : request id is "+requestId);
				deleteAgentRequestsFromDO(requestId);
			}
			else if(action.equals("DELETE_REQUEST")) {
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Agent Has Requested For Deleting Processed Request, Hence Deleting The Request With Request Id : "+requestId);
				deleteAgentRequestsFromDO(requestId);
			}
			else if(action.equals("DOWNLOAD_QUERYCONF")) {
				String downloadStatus = request.getParameter("status");
				String agentKeys=request.getParameter("moId");
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Download Query Conf Status From Agent : "+agentKey + " is "+downloadStatus);
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Deleting Query Conf Requests For The Agent(s) : "+agentKeys);
				// Deletes the DOWNLOAD_QUERYCONF requests for every comma-separated key in the
				// moId parameter, which also removes their JSON files. Any status other than
				// success leaves the requests pending.
				if(downloadStatus!=null && downloadStatus.equalsIgnoreCase("success")) {
					deleteAgentRequestsFromDO("DOWNLOAD_QUERYCONF", agentKeys);
				}
			}
			else if(action.equals("UNMANAGE_DEVICE")) {
				setAndDeleteAgentRequest(requestId, action);
			}
			else if(action.equals("TEST_MONITOR") || action.equals("SNMP_TEST_MONITOR") || action.equals("DISCOVER_PROCESS") || action.equals("START_SERVICE") || action.equals("DISCOVER_SERVICES")
					|| action.equals("PROPERTY_UPDATE") || action.equals("EXECUTE_SCRIPT") || action.equals("DEVICE_INVENTORY_UPDATE") || action.equals("RESTART_SERVICE")){ //No I18N
				// In these editions the body is not read. The request is simply removed, so no
				// result reaches resultMap.
				if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) { 
					deleteAgentRequestsFromDO(requestId);
					return;
				}
				// The body is read one byte at a time into memory and decoded as UTF-16LE; an
				// empty body skips all processing.
				ByteArrayOutputStream boas = new ByteArrayOutputStream();				
				InputStream inputStream = request.getInputStream();
				int k;
				while ((k = inputStream.read()) != -1) {
					boas.write(k);
				}
				inputStream.close();     									
				String jsonString=boas.toString("UTF-16LE"); //No I18N
				AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler:: got Immediate response jsonString = "+ jsonString);
				
				if(jsonString.length()>0){
					Map map=AgentDetailsUtil.jsonToMap(jsonString);
					// An inventory update passes the agent's clock offset back in the timeDiff
					// header. It changes the device's IpAddress only when the rediscovery
					// IPADDRESS property is true, the body has IpAddress, dynamic IP updates are
					// allowed by the settings file, and the device is agent-monitored.
					if(action.equals("DEVICE_INVENTORY_UPDATE")){//No I18N
						if(map.containsKey("timeStamp")){
							response.setHeader("timeDiff", AgentUtil.getInstance().updateAgentServerTimeDiff(agentKey, (String)map.get("timeStamp")));
						}
						if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("IPADDRESS")) && map.containsKey("IpAddress") && AgentConstants.isDynamicIPUpdateAllowed){
							String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
							if((deviceMoName!=null) && APIUtil.getInstance().isAgentMonitoredDevice(deviceMoName)){
								Properties devInvtProps = new Properties();
								devInvtProps.setProperty("IpAddress", (String)(map.get("IpAddress"))); //No I18N
								APIUtil.getInstance().UpdateDevInventProps(deviceMoName, devInvtProps);
							}
						}
					}
					else{
						Vector result = new Vector();
						// The type is looked up with the AGENT_REQUEST_ID from the body, but
						// results are stored under the requestId parameter. If the request has
						// already left the pending set, for example because it expired, no result
						// is stored.
						String requestID = (String)map.remove("AGENT_REQUEST_ID");
						String requestTypeFromDO = getReqColumnDataFromDO(requestID, "REQUEST_TYPE");		// No I18n
						if(requestTypeFromDO != null){
							
							String errorMsg=(String)map.get("ERRORMSG");
							// An ERRORMSG field takes precedence over WMISTATUS, and a value of
							// "NO ERROR" in any case counts as success.
							errorMsg = errorMsg == null ? (String)map.get("WMISTATUS") : errorMsg;
							if(errorMsg!=null && !errorMsg.equalsIgnoreCase("NO ERROR")){	// On an error, only actions other than TEST_MONITOR get the error message as result
								if(!action.equals("TEST_MONITOR")){
									Map toRetProp = new HashMap();
									toRetProp.put("ErrMsg", errorMsg);
									AgentRequestHandler.resultMap.put(requestId, toRetProp);
								}
							}
							else if(requestTypeFromDO.indexOf("DISCOVER_SERVICES")!=-1){		// No I18n
								// The TreeMap key is "DisplayName::Name", so services are sorted
								// by display name. Status is "Disabled" when StartMode is
								// Disabled, otherwise "False" for ProcessId "0" and "True" for any
								// other. For example, Print Spooler with ProcessId 1234 becomes
								// key "Print Spooler::Spooler" with status True.
								TreeMap servicesList=new TreeMap();
								if(map.containsKey("List_WindowsServices")){	// No I18n
									List list=(List) map.get("List_WindowsServices");	// No I18n
									if(list!=null){
										Iterator it=list.iterator();
										while(it.hasNext()){
											Map serviceInfo=(Map)it.next();
											Properties serviceProp=new Properties();
											String serviceName=((String) serviceInfo.get("Name")).trim();	// No I18n
											String displayName=((String) serviceInfo.get("DisplayName")).trim();	// No I18n
											String status=(String) serviceInfo.get("Started");	// No I18n
											if(((String) serviceInfo.get("StartMode")).equalsIgnoreCase("Disabled")){	// No I18n
												status="Disabled";	// No I18n
											}
											else {
												status=((String) serviceInfo.get("ProcessId")).equals("0") ? "False" : "True";	// No I18n
											}
											serviceProp.setProperty("serviceName", serviceName);	// No I18n
											serviceProp.setProperty("displayName", displayName);	// No I18n
											serviceProp.setProperty("status", status);	// No I18n
											servicesList.put(displayName + "::" + serviceName, serviceProp);
										}
									}
								}
								else if(map.containsKey("ListWindowsService_Rule")){
									servicesList.put("ListWindowsService_Rule", map.get("ListWindowsService_Rule"));
								}
								AgentLogger.printLog(AgentLog.INFO,"AGENT REQUEST RESPONSE : Windows Services List From Agent : "+servicesList);
								AgentRequestHandler.resultMap.put(requestId, servicesList);
							}
							else if(requestTypeFromDO.indexOf("DISCOVER_PROCESS")!=-1){		// No I18n
								// A full process list keeps a copy of the whole body; a name list
								// keeps only Process_NameList.
								Map processData=null;
								if(map.containsKey("Process_List")){
									processData=(Map)((HashMap)map).clone();
								}
								else if(map.containsKey("Process_NameList")){
									processData=new HashMap();
									processData.put("Process_NameList",map.get("Process_NameList"));
								}
								AgentRequestHandler.resultMap.put(requestId, processData);
							}
							else if(action.equals("EXECUTE_SCRIPT")) {
								String fileObj = (String) map.get("FILEMONITOR");
								Map toRet = null;
								if (fileObj == null){
									toRet = new HashMap();
									toRet.put("ErrorMsg", "Error:: Missing File Monitor Data");
									AgentRequestHandler.resultMap.put(requestId, toRet);
								}
								else if(fileObj.startsWith("Error::")){
									toRet = new HashMap();
									toRet.put("ErrorMsg", "Error Occured while getting File Data");
									AgentRequestHandler.resultMap.put(requestId, toRet);
									AgentLogger.printLog(AgentLog.DEBUG, "AgentRequestHandler::Response:FILEMONITOR:: Script Execution failed::"+fileObj);
								}
								else {
									try{
										toRet = AgentDetailsUtil.jsonToMap(fileObj);
										AgentRequestHandler.resultMap.put(requestId, (Map)toRet.get("FILEMONITOR"));
									}
									catch(Exception e){
										toRet = new HashMap();
										toRet.put("ErrorMsg", "Error Occured while Parsing File Data");
										AgentRequestHandler.resultMap.put(requestId, toRet);
										e.printStackTrace();
									}
								}
							}
							else if(requestTypeFromDO.indexOf("RESTART_SERVICE")!=-1){		// No I18n
								// Only the first entry of the RESTART_SERVICE list is returned as
								// the result.
								List list = (List)map.get("RESTART_SERVICE");
								if(list != null && !list.isEmpty())
								{
									Map servAction = (Map)list.get(0);
									AgentRequestHandler.resultMap.put(requestId, servAction);
								}
							}
							else if(requestTypeFromDO.indexOf("PROPERTY_UPDATE")!=-1){		// No I18n
								Map propMap = new HashMap();
								// The monitor name comes from the pending request's
								// WMIQUERYREQUESTDETAILS child row, which sendRequest wrote. The
								// body's list under that name is the data.
								Criteria crit = new Criteria(new Column("WMIQUERYREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(requestId), 0);
								String monitorName = (String) agentRequestDO.getValue("WMIQUERYREQUESTDETAILS", "MONITOR_NAME", crit);
								if(monitorName!=null){
									List monData = (List)map.get(monitorName);
									if(monitorName.equals("DCObject_Properties")){
										if(monData!=null && !monData.isEmpty()){
											propMap.put("ADPROPS_WMI", (Map)monData.get(0));
										}
										if(map.containsKey("AD_FSMOPROPS")){
											propMap.put("ADPROPS_FSMO", map.get("AD_FSMOPROPS"));
										}
									}
									else{
										if(monData!=null && !monData.isEmpty()){
											// A single one-key entry keyed by the monitor name is
											// unwrapped. For example, [{"Foo":"x"}] for monitor
											// Foo stores "x" instead of the list.
											if(monData.size()==1 && ((Map)monData.get(0)).size()==1 && ((Map)monData.get(0)).containsKey(monitorName)){
												propMap.put(monitorName, ((Map)monData.get(0)).get(monitorName));
											}
											else{
												propMap.put(monitorName, monData);
											}
										}
										else{
											propMap.put("ErrMsg", "Unable to Process the Value since of null data from agent for " + monitorName);// No I18n
										}
									}
								}
								// When the body's ACTION_TO_CALL is Update, DCObject_Properties
								// results are applied straight to the device and not placed in
								// resultMap. sendRequestAndFetchResponseFromAgent then returns the
								// request id after its wait.
								if(monitorName!=null && monitorName.equals("DCObject_Properties") && ((String)map.get("ACTION_TO_CALL")).equals("Update")){//No I18N
									AgentUtil.getInstance().queryAndSetPropertiesForDC(agentKey, propMap);
								}
								else{
									AgentRequestHandler.resultMap.put(requestId,propMap);
								}
							}
							else if(requestTypeFromDO.indexOf("REAL_TIME_MONITOR")!=-1) { // No I18n
								// The real-time data is processed into the result vector, but
								// nothing is placed in resultMap for it.
								AgentDetailsUtil.getInstance().processJSONString(map, result);
							}
							else if(requestTypeFromDO.indexOf("TEST_MONITOR")!=-1) { // No I18n
								Boolean resCode = AgentDetailsUtil.getInstance().processJSONString(map, result);
								AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler: Test monitor result = " + result);
								Properties prop = new Properties();
								String errMSG = null;
								// If the first element is a string containing "ERRORCODE:", it
								// becomes the error message.
								if(resCode && result != null && !result.isEmpty()) {
									if(result.firstElement() instanceof String && ((String)result.firstElement()).indexOf("ERRORCODE:")!=-1){// No I18n
										errMSG = (String)result.firstElement();
									}
									else{
										// Result holds CollectedInfo and PolledData pairs
										for (int index=0;index<result.size();index+=2){
											CollectedInfo info=(CollectedInfo)result.get(index);
											AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler: instance = " + info);
											PolledData pd=(PolledData)result.get(index+1);
											// The copy with community removed is used only for the
											// log line below.
											Properties pr=(Properties)pd.getProperties().clone();
											pr.remove("community");	// No I18n
											AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler: Polled Data props  = " + pr);
											if(info != null) {
												Vector instances = info.getInstances(pd.getKey());
												Vector values = info.getValue(pd.getKey());
												AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler: values = " + values);
												AgentLogger.printLog(AgentLog.INFO,"AgentRequestHandler: instances = " + instances);
												if(instances != null && values != null) {
													// Instances and values are paired by position into
													// the result, as instance name to value. If no pair
													// is produced, the result carries ErrMsg.
													for(int i=0 ; i < instances.size(); i++) {
														prop.setProperty(instances.get(i).toString(), values.get(i).toString());
													}
												}
											}
										}
										if(prop.size() < 1) {
											errMSG = "Error Occured on Storing the Agent data";// No I18n
										}
									}
								}
								else{
									errMSG = "Error Occured on Processing the Agent Data";// No I18n
								}
								if(errMSG != null) {
									prop.setProperty("ErrMsg", errMSG); // No I18n
								}
								AgentRequestHandler.resultMap.put(requestId, prop);						
							}
						}
						// The pending request is dropped once its reply has been processed,
						// whether or not a result was stored.
						deleteAgentRequestsFromDO(requestId);
					}
				}
			}
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ------------------------------- PROCESSED RESPONSE SUCCESSFULLY, AGENT : "+agentKey+" --------------------------------");
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception while handling response from agent ******************* ");
			deleteAgentRequestsFromDO(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for agent calls: requests with an action carry a response, others ask for the pending request list.
	 * @param request This is request object coming from agents 
	 * @param response This is response object used to send back the request list.
	 */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		// An action parameter marks a reply from the agent; without one, the call is a poll for
		// work. Exceptions are printed and swallowed.
		try {
			String agentKey= request.getParameter("agentKey");
			String action = request.getParameter("action");
			if(action!=null){
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Going To Process Response From Agent : "+agentKey);
				handleAgentResponse(request, response);
			} else {
				AgentLogger.printLog(AgentLog.INFO, "================================= AGENT REQUEST RESPONSE : MONITORING AGENT "+agentKey+" IS REQUESTING JOB =================================");
				sendRequestListToAgent(request,response);
			}
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ****************** Exception While Handling Request From Agent ******************");
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the main row of an agent request to the request data object.
	 * @param requestDetails The details of the request that has to be added as agent request
	 * @return This contains the request id of the newly added request
	 * @throws Exception If the row could not be built or added
	 */
	public Long addRequestDetails(Properties requestDetails) throws Exception {
		// The MOID is taken from the first present key in the order snmpAgentKey, snmpDeviceKey,
		// wmiAgentKey, agentKey, while AGENT_KEY is always agentKey. ACTION_TO_CALL defaults to
		// "false". A missing or non-numeric key throws, and the exception is rethrown after
		// printing.
		Long requestIdToReturn=null;
		Long moId=null;
		try {
			if(requestDetails.getProperty("snmpAgentKey")!=null){
				moId=Long.valueOf(requestDetails.getProperty("snmpAgentKey"));
			}
			else if(requestDetails.getProperty("snmpDeviceKey")!=null){
				moId=Long.valueOf(requestDetails.getProperty("snmpDeviceKey"));
			}
			else if(requestDetails.getProperty("wmiAgentKey")!=null){
				moId=Long.valueOf(requestDetails.getProperty("wmiAgentKey"));
			}
			else{
				moId=Long.valueOf(requestDetails.getProperty("agentKey"));
			}
			requestIdToReturn=getAgentRequestId();
			Row requestDetailsRow=new Row("AGENTREQUESTDETAILS"); 
			requestDetailsRow.set("AGENT_REQUEST_ID",requestIdToReturn);
			requestDetailsRow.set("REQUEST_TYPE",requestDetails.get("REQUEST_TYPE").toString());
			requestDetailsRow.set("MOID",moId);
			requestDetailsRow.set("AGENT_KEY",Long.valueOf(requestDetails.get("agentKey").toString()));
			requestDetailsRow.set("CREATED_TIME", System.currentTimeMillis());
			requestDetailsRow.set("MODIFIED_TIME", System.currentTimeMillis());
			requestDetailsRow.set("EXECUTION_RETRY", "1");
			if(requestDetails.getProperty("actionToCall")!=null){
				requestDetailsRow.set("ACTION_TO_CALL", requestDetails.getProperty("actionToCall"));
			}
			else{
				requestDetailsRow.set("ACTION_TO_CALL", "false");
			}
			synchronized(agentRequestDO){
				agentRequestDO.addRow(requestDetailsRow);
			}
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestDetails.get("REQUEST_TYPE").toString() + " Request : "+requestDetailsRow);
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ****************** Exception While Adding Request Details ******************");
			e.printStackTrace();
			throw e;
		}
		return requestIdToReturn;
	}
	
	/**
	 * For types without a child table and for types whose duplicationAllowed is false, this
	 * reports a duplicate when a pending row exists with the same REQUEST_TYPE and a MOID equal to
	 * the agentKey property. Any exception, including one from a type missing from
	 * agentRequestTypes, also returns false, so sendRequest reports it as a duplicate.
	 */
	private boolean checkRequestDuplicationAndProceed(Properties requestDetails) {
		String requestType=null;
		Long agentKey=null;
		try {
			AgentLogger.printLog(AgentLog.INFO,"AGENT REQUEST RESPONSE : Check Request Duplication Input Properties For Comparison : "+requestDetails);
			requestType=requestDetails.get("REQUEST_TYPE").toString();
			agentKey=Long.valueOf((String) requestDetails.get("agentKey"));
			if(agentREQTYPESNOCHILDTABLE.contains(requestType) || !Boolean.parseBoolean(((HashMap)agentRequestTypes.get(requestType)).get("duplicationAllowed").toString())) {
				Criteria crit=new Criteria(new Column("AGENTREQUESTDETAILS", "MOID"),agentKey,0);
				crit=crit.and(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"),requestType,0);
				synchronized(agentRequestDO){
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Locking The Data Object For Checking Whether The Request Is Duplicated ");
					if(agentRequestDO.getRows("AGENTREQUESTDETAILS",crit).hasNext()) {
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : false");		
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication");
						return false;
					}
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Validating Request Duplication");
				}
			}
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ****************** Exception While Validating Whether The Agent Request Is Duplicated ******************",e);
			return false;
		}
		AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Check Request Duplication and Proceed : true");		
		return true;
	}
	
	/**
	 * Adds an agent request and notifies the agent.
	 * @param requestDetails This contains the details of the request that has to be added to the agent. 
	 * @return The request id of the newly added request, AGENT_REQUEST_DUPLICATED if such a request is pending, or null
	 */
	public synchronized String sendRequest(Properties requestDetails) {
		// Synchronized so that the duplicate check, the clearing of old requests and the addition
		// of new rows happen as one step per call. It returns null in the central edition and when
		// adding fails, and "AGENT_REQUEST_DUPLICATED" for a duplicate; otherwise it returns the
		// new id as a string.
		if (NmsUtil.isCentral) {
			AgentLogger.printLog(AgentLog.INFO, "AgentRequestHandler.sendRequest() :: Restricting the agent requests for Central Edition");
			return null;
		}
		Long requestId=null;
		String agentKey=(String) requestDetails.get("agentKey");
		try {
			String requestType=(String) requestDetails.get("REQUEST_TYPE");
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ---SEND "+requestType + " REQUEST FOR AGENT : "+agentKey+"---");	
			// Only the local variable is remapped. The main row still records MANAGE_DEVICE from
			// the properties, while the child row written below is the QUERYCONF one.
			if(requestType.equals("MANAGE_DEVICE")){
				requestType="DOWNLOAD_QUERYCONF";
			}
			if(!checkRequestDuplicationAndProceed(requestDetails)){
				// On a duplicate the agent is still notified, so it polls and picks up the request
				// that is already pending.
				notifyAgent(agentKey);
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : "+requestType + " REQUEST DUPLICATED FOR AGENT : "+agentKey);	
				return "AGENT_REQUEST_DUPLICATED";
			}
			// These types replace everything pending for the agent. deleteAgentRequestsFromDO with
			// a null type clears by AGENT_KEY when the key is an agent device, and otherwise by
			// MOID.
			if(requestType.equals("UNMANAGE_DEVICE") || requestType.equals("MANAGE_DEVICE") || requestType.equals("DELETE_DEVICE") || requestType.equals("RESTART_AGENT") || requestType.equals("REINSTALL_AGENT") || requestType.equals("DEVICE_DOWNTIME")) {
				deleteAgentRequestsFromDO(null,agentKey);
			}
			if(requestType!=null){
				requestId= addRequestDetails(requestDetails);
				if(requestId==null) {
					return null;
				}
				// The child row holds the device-specific WMI query for graphKey. If no query is
				// found, the main row stays without a child row and only a log line records it.
				if(requestType.equals("TEST_MONITOR") || requestType.equals("REAL_TIME_MONITOR")){
					String graphKey = (String)requestDetails.get("graphKey");
					List wmiQueries=AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey, graphKey);
					if(!wmiQueries.isEmpty()){
						Map wmiQueryMap=(Map)wmiQueries.get(0);
						Row wmiQueryRequestRow=new Row("WMIQUERYREQUESTDETAILS"); 
						wmiQueryRequestRow.set("AGENT_REQUEST_ID",requestId);
						wmiQueryRequestRow.set("WMIQUERY",wmiQueryMap.get("WMIQUERY"));
						wmiQueryRequestRow.set("MONITOR_NAME", graphKey);
						wmiQueryRequestRow.set("NAME_SPACE",wmiQueryMap.get("NAMESPACE"));
						synchronized(agentRequestDO){
							agentRequestDO.addRow(wmiQueryRequestRow);
						}
						AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For TEST_MONITOR Request : "+wmiQueryRequestRow);
					}
					else{
						AgentLogger.printLog(AgentLog.INFO, "AgentRequestHandler: Unable to get WMI query for device = " + agentKey + ", graphPDKey ="+graphKey );
					}
				}
				else if(requestType.equals("DISCOVER_PROCESS") || requestType.equals("DISCOVER_SERVICES") || requestType.equals("PROPERTY_UPDATE")) {
					Row wmiQueryRequestRow=new Row("WMIQUERYREQUESTDETAILS"); 
					wmiQueryRequestRow.set("AGENT_REQUEST_ID",requestId);
					wmiQueryRequestRow.set("WMIQUERY",requestDetails.getProperty("WMIQUERY"));
					wmiQueryRequestRow.set("MONITOR_NAME",requestDetails.getProperty("MONITOR_NAME"));
					// NAME_SPACE defaults to ROOT\CIMV2 when the caller gives none.
					wmiQueryRequestRow.set("NAME_SPACE",requestDetails.getProperty("NAMESPACE", "ROOT\\CIMV2"));
					synchronized(agentRequestDO){
						agentRequestDO.addRow(wmiQueryRequestRow);
					}
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For "+requestType+" Request : "+wmiQueryRequestRow);
				}
				else if(requestType.equals("RESTART_SERVICE")) {
					Row winActionRequestRow=new Row("WSMACTIONREQUESTDETAILS"); 
					winActionRequestRow.set("AGENT_REQUEST_ID",requestId);
					winActionRequestRow.set("SERVICE_NAME",requestDetails.get("SERVICE_NAME"));
					synchronized(agentRequestDO){
						agentRequestDO.addRow(winActionRequestRow);
					}
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For RESTART_SERVICE Request : "+winActionRequestRow);
				}
				else if(requestType.equals("EXECUTE_SCRIPT")) {
					Row scriptRequestRow=new Row("SCRIPTREQUESTDETAILS"); 
					scriptRequestRow.set("AGENT_REQUEST_ID",requestId);
					scriptRequestRow.set("FILENAME",requestDetails.get("FILENAME"));
					scriptRequestRow.set("ARGUMENTS",requestDetails.get("ARGUMENTS"));
					synchronized(agentRequestDO){
						agentRequestDO.addRow(scriptRequestRow);
					}
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For EXECUTE_SCRIPT Request : "+scriptRequestRow);
				}
				else if(requestType.equals("DOWNLOAD_QUERYCONF")) {
					String downloadUrl=(String) requestDetails.get("DOWNLOAD_URL");
					// Backslashes are converted to forward slashes. For example,
					// "conf\agent\q.zip" becomes "conf/agent/q.zip".
					downloadUrl=downloadUrl.replace('\\','/');
					Row queryConfRow=new Row("QUERYCONFREQUESTDETAILS"); 
					queryConfRow.set("AGENT_REQUEST_ID",requestId);
					queryConfRow.set("DOWNLOAD_URL",downloadUrl);
					// Only an SNMP device request sets IS_SNMP_QUERY_CONF and SNMP_AGENT_KEY.
					if(requestDetails.get("snmpDeviceKey")!=null){
						queryConfRow.set("IS_SNMP_QUERY_CONF",Boolean.TRUE);
						queryConfRow.set("SNMP_AGENT_KEY",(String) requestDetails.get("snmpDeviceKey"));
					}
					synchronized(agentRequestDO){
						agentRequestDO.addRow(queryConfRow);
					}
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For DOWNLOAD_QUERYCONF Request : "+queryConfRow);
				}
				else if(requestType.equals("DELETE_DEVICE")) {
					Row deleteRequestRow=new Row("DELETEREQUESTDETAILS"); 
					deleteRequestRow.set("AGENT_REQUEST_ID",requestId);
					deleteRequestRow.set("DEVICE_NAME",(String) requestDetails.get("agentKey"));
					synchronized(agentRequestDO){
						agentRequestDO.addRow(deleteRequestRow);
					}
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Row added in the Data Object For DELETE_DEVICE Request : "+deleteRequestRow);
				}
				else if(requestType.equals("SEC_SERVER_INFO")) {
					Row secondaryServRequestRow=new Row("SECONDARYSERVERDETAILS"); 
					secondaryServRequestRow.set("AGENT_REQUEST_ID",requestId);
					secondaryServRequestRow.set("SEC_SERVER_NAME",(String) requestDetails.get("SEC_SERVER_NAME"));
					secondaryServRequestRow.set("SEC_SERVER_IPADDRESS",(String) requestDetails.get("SEC_SERVER_IPADDRESS"));
					secondaryServRequestRow.set("SEC_SERVER_PORT",(String) requestDetails.get("SEC_SERVER_PORT"));
					secondaryServRequestRow.set("SEC_SERVER_PROTOCOL",(String) requestDetails.get("SEC_SERVER_PROTOCOL"));
					synchronized(agentRequestDO){
						agentRequestDO.addRow(secondaryServRequestRow);
					}
				}
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Successfully Added The Request With Request Id : "+requestId);
				// The notification is sent only after all rows are added, so the poll it prompts
				// finds a complete request.
				notifyAgent(agentKey);
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : SEND REQUEST SUCCESSFUL FOR AGENT : "+agentKey);
			}
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request To The Agent "+agentKey,e);
		}
		synchronized(agentRequestDO){
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Data Object in Send Request : "+agentRequestDO);
		}
		return requestId == null ? null : Long.toString(requestId);
	}
	
	/**
	 * Sends a request to the agent and waits up to 50 seconds for its result.
	 * @param requestDetails The details of the request that has to be sent in the format of properties class
	 * @return The result from the agent, an error map for duplicated requests, or null
	 */
	public Object sendRequestAndFetchResponseFromAgent(Properties requestDetails) {
		// Queues the request and then checks resultMap once a second until the agent's result
		// appears or 50 seconds pass. A timeout therefore returns after at most about 51 seconds.
		// The result is removed from resultMap as it is taken.
		String agentKey=null,requestId=null,requestType=null;
		long requestCreatedTime=0l,requestTimeOutInterval=0l;
		Object toReturn = null;
		try {
			requestId = sendRequest(requestDetails);
			if(requestId==null) {
				return null;
			}
			requestType = (String)requestDetails.get("REQUEST_TYPE");
			if(requestId.equals("AGENT_REQUEST_DUPLICATED")) {
				// TEST_MONITOR callers get a Properties object, the same type the TEST_MONITOR
				// reply branch stores; all other types get a Map.
				if(requestType.equals("TEST_MONITOR")) {
					Properties prop = new Properties();
					prop.put("ErrMsg", "AGENT_REQUEST_DUPLICATED");
					return prop;
				}
				Map toErrRet = new HashMap();
				toErrRet.put("ErrMsg", "AGENT_REQUEST_DUPLICATED");
				return toErrRet;
			}
			agentKey=requestDetails.getProperty("agentKey");
			requestTimeOutInterval = 50 * 1000;
			requestCreatedTime = System.currentTimeMillis();
			while(true) {
				if(AgentRequestHandler.resultMap.containsKey(requestId)) {
					toReturn=AgentRequestHandler.resultMap.remove(requestId);
					AgentLogger.printLog(AgentLog.INFO, "Result Fetched From The Agent Device -AgentKey "+agentKey+" For the Request Id " +requestId+" is : "+toReturn);
					break;	
				}
				else if(System.currentTimeMillis() - requestCreatedTime > requestTimeOutInterval) {
					AgentLogger.printLog(AgentLog.INFO, "Agent Request Time Out. No Response From The Device "+agentKey+" For requestType "+requestType+" For the Past : "+(System.currentTimeMillis()-requestCreatedTime)/(1000)+" seconds.");
					break;
				}
				try{Thread.sleep(1000);}catch(Exception ex){OpManagerLogger.printErr(AgentLog.DEBUG,"AgentRequestHandler:: Waiting for Response-Ignore this error",ex);}
			}
			// For DCObject_Properties, where an Update reply is applied directly and never reaches
			// resultMap, a missing result returns the request id instead of null.
			if(toReturn==null && requestDetails.containsKey("MONITOR_NAME") && requestDetails.getProperty("MONITOR_NAME").equals("DCObject_Properties")){
				toReturn=requestId;
			}
		}
		catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ********************** Exception While Sending Request And Fetching Response From Agent ***********************");
			e.printStackTrace();
			return null;
		}
		return toReturn;
	}
	
	public void setAndDeleteAgentRequest(String agentRequestID, String requestType) {
		setAndDeleteAgentRequest(agentRequestID, requestType, true);
	}
	
	/**
	 * Records a {requestType: "SUCCESS"} result so that a waiting caller completes. When
	 * deleteRequest is true, the pending request is then removed.
	 */
	public void setAndDeleteAgentRequest(String agentRequestID, String requestType, boolean deleteRequest) {
		try {
			Map dataMap = new HashMap();
			dataMap.put(requestType, "SUCCESS"); 
			AgentRequestHandler.resultMap.put(agentRequestID, dataMap);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(deleteRequest) {
			deleteAgentRequestsFromDO(agentRequestID);
		}
	}
	
	/**
	 * Deletes the stored request rows through a criterion on AGENT_REQUEST_ID against -1, the same
	 * criterion the result-map cleanup uses to list every pending request. It returns false on any
	 * error.
	 */
	private boolean deleteAgentRequestsInDB(){
		try {
			Criteria delCrit = new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"), new Long(-1), 1); // No I18n
			DataAccess.delete(delCrit);
			return true;
		}
		catch(Exception ex) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception while Deleting Agent Requests Present In DB ******************* ");
			ex.printStackTrace();
			return false;
		}		
	}
	
	/**
	 * Deletes the main row whose key is this id. A null or non-numeric id returns false.
	 */
	public boolean deleteAgentRequestsFromDO(String requestId){
		if(requestId==null){
			return false;
		}
		try {
			Row agentRequestRow=new Row("AGENTREQUESTDETAILS");
			agentRequestRow.set("AGENT_REQUEST_ID",Long.parseLong(requestId));
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The Request "+requestId);
			synchronized(agentRequestDO){
				agentRequestDO.deleteRow(agentRequestRow);
			}
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Request "+requestId);
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : Exception while Deleting Agent Requests Present In The Data Object",e);
			return false;
		}
		return true;
	}
	
	/**
	 * agentKeys is a comma-separated list, for example "101,205"; each key is processed in turn.
	 * With no type, a key that is an agent device matches on AGENT_KEY, so requests for any MOID
	 * on that agent are removed; otherwise the key matches on MOID. A type narrows the match, and
	 * for DOWNLOAD_QUERYCONF the key's JSON file is deleted too.
	 */
	public boolean deleteAgentRequestsFromDO(String requestType,String agentKeys){
		StringTokenizer st=null;
		Criteria crit=null;
		Column moIdColumn=null;
		Column agentKeyColumn =null;
		Column requestTypeColumn=null;
		if(agentKeys==null){
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Unable To Delete Requests From DO. The Input Parameters(requestType, agentKey) Are Null ");
			return false;
		}
		try {
			st=new StringTokenizer(agentKeys, ",");
			moIdColumn=new Column("AGENTREQUESTDETAILS", "MOID");
			agentKeyColumn =new Column("AGENTREQUESTDETAILS", "AGENT_KEY");
			requestTypeColumn =new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE");
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Locking The Data Object And Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys);
			while(st.hasMoreTokens()) {
				String moId=st.nextToken();
				if(requestType == null && AgentUtil.getInstance().isAgentDevice(moId)) {
					crit=new Criteria(agentKeyColumn,Long.valueOf(moId),0);
				}
				else{
					crit=new Criteria(moIdColumn,Long.valueOf(moId),0);
				}
				if(requestType!=null){
					crit=crit.and(requestTypeColumn,requestType,0);
				}
				synchronized(agentRequestDO){
					agentRequestDO.deleteRows("AGENTREQUESTDETAILS",crit);
				}
				if(requestType!=null && requestType.equals("DOWNLOAD_QUERYCONF")){
					AgentUtil.getInstance().deleteJsonFile(moId);
				}
			}
			AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The "+requestType+" Requests For The Agent(s) "+agentKeys);
			return true;
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : *** Exception while Deleting Agent Requests Present In The Data Object for agents : "+agentKeys,e);
			return false;
		}
	}
	
	/**
	 * Reads one column of the pending request with this id and casts it to String, so only string
	 * columns can be read. A null argument, a non-numeric id or a lookup error returns null.
	 */
	private String getReqColumnDataFromDO(String requestId,String column) {
		Criteria crit=null;
		String valueToReturn=null;
		if(requestId==null || column==null){
			return null;
		}
		try {
			crit=new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"),Long.parseLong(requestId),0);
			valueToReturn=(String)agentRequestDO.getValue("AGENTREQUESTDETAILS", column, crit);
		} catch(Exception e){
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ********************** Exception While Fetching Request Type From DO for requestId : "+requestId,e);
			return null;
		}
		return valueToReturn;
	}

	/**
	 * Pushes a message with content "Monitoring" to the client whose id is the agent key,
	 * prompting the agent to poll for requests.
	 */
	private void notifyAgent(String agentKey){
		AgentLogger.printLog(AgentLog.DEBUG, "NS:: Going to Notify the Agent:: Agentkey :: "+agentKey);
		Properties prop = new Properties();
		prop.setProperty("content","Monitoring");	//NO I18N
		prop.setProperty("clientID",agentKey);  //NO I18N
		NSProvider.getInstance().sendMessage(prop);
	}

	/**
	 * Removes pending requests whose type has a positive timeOut, using the same type criterion
	 * the cleanup thread uses, and adds the remaining rows to the database. init reloads those
	 * rows on the next start. It returns false on any error.
	 */
	public boolean persistAgentRequests(){
		ArrayList requestsToPersist=null;
		try {
			requestsToPersist=new ArrayList();
			for(Object key : agentRequestTypes.keySet()) {
				if(Integer.parseInt(((HashMap)agentRequestTypes.get(key)).get("timeOut").toString())>0){
					requestsToPersist.add(key);
				}
			}
			Criteria crit=new Criteria(new Column("AGENTREQUESTDETAILS", "REQUEST_TYPE"),(String[]) requestsToPersist.toArray(new String[requestsToPersist.size()]),8);
			synchronized(agentRequestDO){
				agentRequestDO.deleteRows("AGENTREQUESTDETAILS",crit);
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Persisting The Following Agent Requests " +agentRequestDO);
				DataAccess.add(agentRequestDO);
			}
		} catch(Exception e) {
			AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Persisting Agent Requests ******************* ", e);
			return false;
		}
		return true;
	}

	/**
	 * Persists requests first, while the request object is still intact, and then stops the thread
	 * loops. Clearing the singleton makes the next getInstance build a new handler and re-run
	 * init.
	 */
	public void shutDown(){
		try{
			persistAgentRequests();
			isRunnable=false;
			if(!resultMap.isEmpty()){
				resultMap.clear();
			}
			if(!agentSettingsCache.isEmpty()){
				agentSettingsCache.clear();
			}
			if (handler != null) {
				handler = null;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Every 75 seconds, removes pending requests older than their type's timeOut. The type
	 * criterion is built once, when the thread starts.
	 */
	static class CleanUpAgentRequestDO implements Runnable{
		@Override
		public void run() {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Started Agent Request Clean Up Thread");
			ArrayList requestsWithTimeOut=null;
			Criteria  crit=null;
			long createdTime=0l,requestTimeOutInterval=0l,commIntervalLimit=0l,timeTaken=0l;
			try {
				requestsWithTimeOut=new ArrayList();
				for(Object key : agentRequestTypes.keySet()){
					if(Integer.parseInt(((HashMap)agentRequestTypes.get(key)).get("timeOut").toString())>0){
						requestsWithTimeOut.add(key);
					}
				}
				crit=new Criteria(new Column("AGENTREQUESTDETAILS","REQUEST_TYPE"),(String[]) requestsWithTimeOut.toArray(new String[requestsWithTimeOut.size()]),8);
			} catch(Exception e) {
				e.printStackTrace();
			}
			while(isRunnable) {
				try {
					Thread.sleep(75000);
				} catch(Exception e) {OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error",e); //NO I18N
			}
				try {
					Iterator itr=null;
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Executing Agent Request Clean Up Thread ");
					synchronized(agentRequestDO){
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : DO Before CleanUp : "+agentRequestDO);
						itr=agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
					}
					while(itr.hasNext()) {
						Row agentRequestRow =(Row)itr.next();
						// timeOut is in minutes. For example, a timeOut of 5 gives a limit of
						// 300000 ms, so a request created 360000 ms ago is deleted.
						createdTime=Long.parseLong(agentRequestRow.get("CREATED_TIME").toString());
						requestTimeOutInterval=Long.parseLong(((HashMap)agentRequestTypes.get(agentRequestRow.get("REQUEST_TYPE"))).get("timeOut").toString());
						commIntervalLimit=requestTimeOutInterval*60*1000L; 
						timeTaken = System.currentTimeMillis()-createdTime;
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Communication Interval Limit : "+commIntervalLimit);
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Difference Between Current Time And Request Creation Time : "+timeTaken);
						if(timeTaken > commIntervalLimit) {
							AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : TIME OUT : Cleaning Up The Following Request : "+agentRequestRow);
							synchronized(agentRequestDO){
								agentRequestDO.deleteRow(agentRequestRow);
							}
						}
					}
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Deleting The Time Out Requests");
				} catch(Exception e) {
					AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Timed Out Requests ******************* ",e);
				}
			}
		}
	}
	
	/**
	 * Every 30 minutes (1800000 ms), removes results whose id no longer matches a pending request.
	 * This covers results no waiting caller took.
	 */
	static class CleanUpUnwantedResponsesFromAgent implements Runnable{
		@Override
		public void run() {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Started Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");
			Criteria crit=null;
			ArrayList<String> requestIdsInDO=null;
			try {
				requestIdsInDO=new ArrayList();
				crit=new Criteria(new Column("AGENTREQUESTDETAILS", "AGENT_REQUEST_ID"),new Long(-1),1);
			} catch(Exception e) {
				e.printStackTrace();
			}
			while(isRunnable) {
				try {
					Thread.sleep(1800000);
				} catch(Exception e) {OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error",e); //NO I18N
			}
				try {
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Executing Thread For Cleaning Up Unwanted Agent Response Present In The Result Map ");
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Size Of ResultMap Before CleanUp : " +resultMap.size());
					synchronized(agentRequestDO){
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Locking The Data Object While Fetching The Requests In Result Map Cleanup Thread");
						// Collects every pending request id as a string, so it can be compared
						// with the string keys in resultMap.
						Iterator itr=agentRequestDO.getRows("AGENTREQUESTDETAILS",crit);
						while(itr.hasNext()) {
							Row agentRequestRow =(Row)itr.next();
							String agentRequestId=agentRequestRow.get("AGENT_REQUEST_ID").toString();
							requestIdsInDO.add(agentRequestId);
						}
						AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Releasing The Data Object After Fetching The Requests In Result Map Cleanup Thread");
					}
					// Removing entries while enumerating the keys of a ConcurrentHashMap is
					// allowed; the enumeration is weakly consistent and does not throw.
					for (Enumeration e = resultMap.keys(); e.hasMoreElements();) {
						String requestId = (String) e.nextElement();
						if(!requestIdsInDO.contains(requestId)) {
							AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Cleaning Up The Following Unwanted Agent Response Present In The Result Map : "+resultMap.get(requestId));
							resultMap.remove(requestId);
						}
					}
					AgentLogger.printLog(AgentLog.DEBUG, "AGENT REQUEST RESPONSE : Size Of ResultMap After CleanUp : " +resultMap.size());
					requestIdsInDO.clear();
				} catch(Exception e) {
					AgentLogger.printErr(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Cleaning Up Unwanted Agent Response Present In The Result Map ******************* ",e);
				}
			}
		}
	}
	
	/**
	 * Maps a description string to a Windows name. The number after the word "version" decides the
	 * name, and the oid separates server from desktop at 6.0 and 6.1. A string without "version"
	 * leaves 0 and yields "Windows NT".
	 */
	public String getWindowsVersion(String ver,String oid) {
		if(ver.toLowerCase().indexOf("xp professional")!=-1){ // No I18N
			return "Windows XP"; // No I18N
		}
		float version=0;
		long buildNum=0; 
		String token=null;
		StringTokenizer toks=new StringTokenizer(ver);
		while(toks.hasMoreTokens()){
			token=toks.nextToken();
			if(token.compareToIgnoreCase("version")==0) { // No I18N
				// For example, "Windows Version 6.1 Build 7601" gives version 6.1 and build number
				// 7601. A non-numeric token after "version" throws.
				Float f=new Float(toks.nextToken());
				version=f.floatValue();
				if(version >= 6.0){
					if(toks.hasMoreTokens()) {
						toks.nextToken(); // No I18N
						if(toks.hasMoreTokens()) {
							buildNum=new Long(toks.nextToken()).longValue();
						}
					}
				}
				break;
			}
		}

		String type="Windows 2000";  // No I18N
		if(version < 0) {
			type="Windows 95"; // No I18N
		}
		else if(version>=6.1F) {
			// Either of these two OID strings selects the server name; any other oid selects the
			// desktop name.
			if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2")) {
				type="Windows 2008 R2"; // No I18N
			}
			else{
				type="Windows 7"; // No I18N
			}
		}
		else if(version>=6.0) {
			if(oid.equals(".1.3.6.1.4.1.311.1.1.3.1.3") || oid.equals(".1.3.6.1.4.1.311.1.1.3.1.2")) {
				type="Windows 2008"; // No I18N
			}
			else {
				type="Windows Vista"; // No I18N
			}
		}
		else if(version>=5.2F) {
			type="Windows 2003"; // No I18N
		}
		else if(version>=5.1F) {
			type="Windows XP"; // No I18N
		}
		else if(version>=5.0F) {
			type="Windows 2000"; // No I18N
		}
		else {
			type="Windows NT"; // No I18N
		}
		return type;
	}

	/**
	 * Writes one InstanceData row per index entry for the poll id in ID. Each row holds the
	 * instance suffix and its display value, and all rows are added in a single call. Errors are
	 * printed and nothing is added.
	 */
	public void populateInstanceData(Map mapFromAgent) {
		int oidCount=0;
		Map displayColumnMap=null,indexColumnMap=null;
		Long pollId=null;
		DataObject dataObject=null;
		String displayColumn=null,indexColumn=null;
		try {
			dataObject=DataAccess.constructDataObject();
			// The first token of the comma-separated OID value is the display column, and the last
			// token is the index column.
			StringTokenizer st=new StringTokenizer(mapFromAgent.get("OID").toString(),",");
			while(st.hasMoreTokens()){
				if(oidCount==0){
					displayColumn=st.nextToken();
				} else {
					indexColumn=st.nextToken();
				}
				oidCount++;
			}
			displayColumnMap=(Map)mapFromAgent.get(displayColumn);
			indexColumnMap=(Map)mapFromAgent.get(indexColumn);
			pollId=Long.valueOf(mapFromAgent.get("ID").toString());
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Following Are The Instance Data For The Poll Id " + pollId);
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Display Column Oid : "+displayColumn+" Display Column Map : "+ displayColumnMap);
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Index Column Oid : "+indexColumn+" Index Column Map : "+ indexColumnMap);
			if(displayColumnMap==null || indexColumnMap==null){
				AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Unable to Populate Instance Data For The Poll Id " + pollId + " Since Response For The Index Or Display Oid is null");
				return;
			}
			for(Object key : indexColumnMap.keySet()){
				// The instance is "." plus the index value. For example, index value 3 with
				// display column D gives instance ".3" and looks up the display value under "D.3".
				// Entries without a display value are skipped.
				String indexValue="."+indexColumnMap.get(key).toString(); //DO NOT CHANGE THIS TO '_'
				Object displayValue=displayColumnMap.get(displayColumn+indexValue);
				if(indexValue!=null && displayValue!=null){
					Row instanceDataRow=new Row("InstanceData"); 
					instanceDataRow.set("POLLID",pollId);
					instanceDataRow.set("INSTANCE",indexValue);
					instanceDataRow.set("VALUE",displayValue);
					dataObject.addRow(instanceDataRow);
					AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : Populating Instance Data For The Poll Id "+pollId+" INSTANCE : "+indexValue+" VALUE : "+displayValue);
				}

			}
			DataAccess.add(dataObject);
			dataObject=null;
		} catch(Exception e) {
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : ******************* Exception While Populating Instance Data For The Poll Id : "+pollId+" ******************* ");
			e.printStackTrace();
			dataObject=null;
		}
	}

	/**
	 * Logs the whole request object under its lock, so it is not changed while being printed.
	 */
	public void printDataObject(){
		synchronized(agentRequestDO){
			AgentLogger.printLog(AgentLog.INFO, "AGENT REQUEST RESPONSE : PRINTING THE DATA OBJECT FOR DEBUGGING : "+agentRequestDO);
		}
	}
	
	/**
	 * Reads "KEY VALUE" lines from the agent settings file into agentSettingsCache and keeps only
	 * the values that pass their checks. The file's lines are skipped when it does not exist. Keys
	 * absent from the file keep any value already in the cache. Every rejected value sets a
	 * violation flag that lowers the audit level.
	 */
	public static synchronized void readTheConfFile() {
		String line=null, proxyPass=null;
        boolean auditNeeded=false;
        boolean isCheckViolated = false;
		try{
			File agentSettingsFile=new File(FileConstants.AGENT_SETTINGS_CONF);
	    	if(!agentSettingsFile.exists()){
	    		return;
	    	}
	    	APIUtil util = APIUtil.getInstance();
	    	List<String> paramKeys = new ArrayList<String>();
	    	paramKeys.add("SERVER_NAME"); //No I18N
	    	paramKeys.add("SERVER_IPADDRESS"); //No I18N
	    	paramKeys.add("SERVER_PORT"); //No I18N
	    	paramKeys.add("PROXY_ENABLED"); //No I18N
	    	paramKeys.add("PROXY_BYPASS"); //No I18N
	    	paramKeys.add("PROXY_SERVERNAME"); //No I18N
	    	paramKeys.add("PROXY_USERNAME"); //No I18N
	    	paramKeys.add("PROXY_PWD"); //No I18N
	    	paramKeys.add("NSConnRefreshFlag"); //No I18N
	    	paramKeys.add("NSConnRefreshInterval"); //No I18N
	    	paramKeys.add("TimeFormat_timet"); //No I18N
	    	paramKeys.add("DynamicIPUpdate"); //No I18N
	    	paramKeys.add("TSAuditDisable"); //No I18N
	    	try{
	    		try (BufferedReader is=new BufferedReader(new InputStreamReader(new FileInputStream(agentSettingsFile)))){
	    			while((line=is.readLine())!=null){
	    				// Blank lines and lines starting with # are skipped. A line that does not
	    				// split into exactly two whitespace-separated tokens is ignored without
	    				// setting the violation flag.
	    				if(line.trim().equals("") || line.startsWith("#")){ //No I18N
	    					continue;
	    				}
		    			try{
		    				StringTokenizer tok=new StringTokenizer(line);
		    				if(tok.countTokens()==2){
		    					auditNeeded=true;
		    					// PROXY_PWD lines are never written to the log.
		    					if(!line.startsWith("PROXY_PWD")){
		    						AgentLogger.printLog(AgentLog.CRITICAL, "[read AgentSettings Config]::line::"+line);
		    					}
		    					String key=tok.nextToken();
		    					if(paramKeys.contains(key)){
		    						String value = tok.nextToken();
		    						if(!key.equals("PROXY_USERNAME") && !key.equals("PROXY_PWD")) {
		    							// Any value other than the proxy user name and password is
		    							// rejected if it contains HTML content, before the per-key
		    							// checks run.
		    							if(util.isHTMLContentPresent(value)) {
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if((key.equals("SERVER_NAME") || key.equals("SERVER_IPADDRESS")) && !util.isValidDnsNameOrIp(value)){	// Check for server name and ipaddress
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if(key.equals("SERVER_PORT") && (!util.isNumber(value) || Integer.parseInt(value) > 65535 || Integer.parseInt(value) < 1)) { // Check for server port
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if(key.equals("PROXY_ENABLED") && (!value.equalsIgnoreCase("YES") && !value.equalsIgnoreCase("NO"))) { // Check for proxy enabled
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if(key.equals("PROXY_BYPASS")) { // Check for proxy bypass
		    								// Keeps only the ';'-separated entries that are valid
		    								// names or IPs, and flags the violation if any entry
		    								// fails. For example, if the middle of three entries
		    								// fails, the first and third are kept, joined by ';'.
		    								// If none is valid, the key is not stored.
		    								StringBuilder byPassStr = new StringBuilder();
		    								String[] byPassList = value.split(";");
		    								boolean isFirstValue = true;
		    								for(int listIter = 0;listIter < byPassList.length ; listIter++) {
		    									if(util.isValidDnsNameOrIp(byPassList[listIter])) {
		    										if(isFirstValue) {
		    											isFirstValue = false; 
		    											byPassStr.append(byPassList[listIter]);
		    										}
		    										else{
		    											byPassStr.append(";");
		    											byPassStr.append(byPassList[listIter]);
		    										}
		    									}
		    									else{
		    										isCheckViolated = true;
		    									}
		    								}
		    								if(byPassStr.length() > 0) {
		    									value = byPassStr.toString();
		    								}
		    								else {
		    									continue;
		    								}
		    							}
		    							else if(key.equals("PROXY_SERVERNAME")) { // Check for proxy server and port
		    								// Requires exactly "host:port", with a valid host and
		    								// a port from 1 to 65535.
		    								StringTokenizer proxyTok =new StringTokenizer(value,":");
		    								if(proxyTok.countTokens() != 2) {
		    									isCheckViolated = true;
		    									continue;
		    								}
		    								String proxyServer = proxyTok.nextToken();
		    								String proxyPort = proxyTok.nextToken();
		    								if(!util.isValidDnsNameOrIp(proxyServer) || !util.isNumber(proxyPort) || Integer.parseInt(proxyPort) > 65535 || Integer.parseInt(proxyPort) < 1) {
		    									isCheckViolated = true;
		    									continue;
		    								}
		    							}
		    							else if((key.equals("NSConnRefreshFlag") || key.equals("TimeFormat_timet") || key.equals("TSAuditDisable")) && !value.matches("^(YES|NO)$")) { // YES/NO flags
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if(key.equals("NSConnRefreshInterval") && (!util.isNumber(value) || Integer.parseInt(value) < 5 || Integer.parseInt(value) > 60)) { // Refresh interval between 5 and 60
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							else if(key.equals("DynamicIPUpdate")){
			            					// DynamicIPUpdate sets the shared flag directly from
			            					// true or false in any letter case, and is never
			            					// placed in the settings cache.
			            					if(value.toLowerCase().matches("^(true|false)$")){
			            						AgentConstants.isDynamicIPUpdateAllowed = Boolean.valueOf(value);
			            						continue;
			            					}
			            					else{
			            						isCheckViolated = true;
			            						continue;
			            					}
			            				}
		    						}
		    						else{
		    							// The user name is limited to 100 characters and the
		    							// password to 50. The password is held aside rather than
		    							// cached here.
		    							if(key.equals("PROXY_USERNAME") && value.length() > 100) {
		    								isCheckViolated = true;
		    								continue;
		    							}
		    							if(key.equals("PROXY_PWD")) {
		    								if(value.length() > 50) {
		    									isCheckViolated = true;
		    									continue;
		    								} else {
		    									proxyPass = value;
		    									continue;
		    								}
		    							}
		    						}
		    						agentSettingsCache.put(key, value);
		    					}
		    					else{
		    						// Any two-token line whose key is not in the list counts as a
		    						// violation.
		    						isCheckViolated = true;
		    					}
	        				}
		    			}
		    			catch(Exception itrEx){
		    				if(!line.startsWith("PROXY_PWD")){
		    					AgentLogger.printLog(AgentLog.CRITICAL,"[read AgentSettings Config]:: String line :: "+line);
		    				}
		    				AgentLogger.printErr(AgentLog.CRITICAL,"[read AgentSettings Config]:: Error Occured on parsing the String line.",itrEx);
		    			}
	    			}
	    		}
	    	} catch (IOException e) {
	    		OpManagerLogger.printErr(AgentLog.INFO,"Agent Config-File read Error:AgentSettings.conf : ",e);
	    	} catch (SecurityException securityEx) {
				securityEx.printStackTrace();
	    	}
	    	// An audit entry is written if any two-token line was read. Level 1 means at least one
	    	// value was rejected; level 3 means all were accepted.
	    	if(auditNeeded) {
    			Properties auditProps = new Properties();
    			auditProps.put("TIME",System.currentTimeMillis()+"");
    			auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.conffile.update")+"");
    			auditProps.put("CLIENTADDRESS", NmsUtil.localhostDeviceName);
    			auditProps.put("USERNAME", "System");
    			if(isCheckViolated) {
    				auditProps.put("LEVEL",1);
    				auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.agent.conffile.update.violation"));
    			}
    			else {
    				auditProps.put("LEVEL",3);
    				auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.agent.conffile.update.success"));
    			}
    			AuditUtil.getInstance().auditEntry(auditProps);
    		}
	    	AgentLogger.printLog(AgentLog.DEBUG,"[read AgentSettings Config]:: Populated Configuaration details - "+agentSettingsCache.toString());
	    	// The password enters the cache only after the cache is logged above, so its new value
	    	// stays out of that log line.
	    	if(proxyPass != null) {
	    		agentSettingsCache.put("PROXY_PWD", proxyPass);
	    	}
	    }
		catch(Exception rEx){
			AgentLogger.printErr(AgentLog.CRITICAL,"[read AgentSettings Config]:: Error Occured on populating the config file.",rEx);
		}
	}
	
	/**
	 * For AgentObject rows that match the STATUS criterion and have an AGENTPASSWORD criterion
	 * against null, stores a newly generated random key. A failure for one agent is logged and the
	 * loop continues; a failure in the query is logged and rethrown.
	 */
	private static void populateAgentZipPasswordInDB() throws Exception {
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N
			sqi.addSelectColumn(new Column("AgentObject","*")); //No I18N
			sqi.setCriteria(new Criteria(new Column("AgentObject", "STATUS"),1,1));	//No I18N
			sqi.setCriteria(sqi.getCriteria().and(new Criteria(new Column("AgentObject", "AGENTPASSWORD"),null,0)));	//No I18N
			DataObject agentObjDO = DataAccess.get(sqi);
			Iterator itr = agentObjDO.getRows("AgentObject"); //No I18N
			while (itr.hasNext()) {
				Row agentObjRow = (Row) itr.next();
				Object agentKey = agentObjRow.get("AGENTKEY");	//No I18N
				if (agentKey != null) {
					try {
						UpdateQueryImpl updateQuery = new UpdateQueryImpl("AgentObject");	//No I18N
						updateQuery.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), Long.parseLong(agentKey.toString()), 0));	//No I18N
                        updateQuery.setUpdateColumn("AGENTPASSWORD", ITOMSecurityUtil.getInstance().getSecureRandomKey());		//No I18N
                        DataAccess.update(updateQuery);
                    }
                    catch (Exception e) {
                        AgentLogger.printLog(AgentLog.CRITICAL, "Failed to populate the agent zip password for the agent " + agentKey + " with the message " + e.getLocalizedMessage());
                    }
				}
			}
		}
		catch(Exception e)
		{
			AgentLogger.printErr(AgentLog.CRITICAL,"Exception occured while populating the zip key for Agents in DB",e);
			throw e;
		}
	}

	/**
	 * Counts requests received from agents; agentRequestLogger reports the count and resets it
	 * every minute.
	 */
	public static void incrementReqCount() {
		agentReqCount ++;
	}

	private static volatile long agentReqCount = 0;

	/**
	 * Once a minute, logs the number of requests counted since the last report and resets the
	 * counter to 0. The loop ends when isRunnable is cleared.
	 */
	static class agentRequestLogger implements Runnable {

		@Override
		public void run() {
			while(isRunnable){
				try{
					OpManagerLogger.printLog(AgentLog.CRITICAL,"[Agent Scalability] : No of Request received from overall agent for last one minute : "+ agentReqCount);
					agentReqCount = 0; //resetting the count
					Thread.sleep(1000*60);//sleeping for next 1 min
				}catch(Exception ae){
					ae.printStackTrace();
				}
			}
		}
		
	}


}
