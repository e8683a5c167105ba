/*
 * Server-side helpers for the agent subsystem. They turn request parameters and JSON bodies into
 * Java maps and properties, write the agreed response headers, and send typed requests to agents
 * through AgentRequestHandler. They also build each agent's zipped queryconf monitor file from the
 * device's monitor definitions, and read or update the AgentObject and AgentVsMOMappings tables
 * together with the topology and polling objects during mapping, conversion and deletion. Shared
 * state lives in public static fields (license flags, web port, virtual IP) and in
 * AgentRequestHandler.agentSettingsCache, which getAgentServerInfo both reads and writes back.
 * checkLicenseForAgents sets the license flags, and updateAgentLicenseCount can later clear them.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.service.NTService;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.tools.utils.ZipTool;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.server.websocket.NSEndPoint;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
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
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holder whose work is almost all done by static methods; only a few instance methods
 * (server info, deployment, details update and delete, DC properties, property writes) need the
 * object from getInstance.
 */
public class AgentUtil {
	/**
	 * Created lazily on the first getInstance call and shared from then on.
	 */
	private static AgentUtil utilInstance=null;
	private static java.util.Properties implClassesList = null;
	private static RelationalAPI relAPI = RelationalAPI.getInstance();
	public static boolean showLinuxErrMessage = false;
	/**
	 * Set by checkLicenseForAgents when the counted agents exceed currentLicenseCount;
	 * updateAgentLicenseCount only ever clears it.
	 */
	public static boolean isLicenseLimitExceeds = false;
	/**
	 * Limit used by the license check: -1 for an "unlimited" license, 5 when the Agents module is
	 * absent, otherwise the parsed NumberOfAgents value.
	 */
	public static int currentLicenseCount =0;
	/**
	 * Holds the last port accepted by updateWebPortToAgents; it is stored before the
	 * WEBPORT_UPDATE broadcast goes out.
	 */
	public static String webPort = "";
	/**
	 * Holds the last non-empty address passed to updateVitualIPToAgents, stored before the
	 * SERVER_VIP_UPDATE broadcast.
	 */
	public static String virtualIP = null;
	/**
	 * Synchronized so that two threads making the first call at the same moment still end up with
	 * a single instance.
	 */
	public static synchronized AgentUtil getInstance(){
		if(utilInstance==null)
		{
			utilInstance = new AgentUtil();
		}
		return utilInstance;
	}

	private AgentUtil(){

	}
	/**
	 * Copies each request parameter name with its first value (getParameter) into a new Properties
	 * object; for multi-valued parameters any further values are dropped.
	 */
	public static java.util.Properties getRequestParameters(HttpServletRequest req)
	{
		java.util.Properties reqProps = new java.util.Properties();
		Enumeration en = req.getParameterNames();
		while(en.hasMoreElements())
		{
			// Concatenating with an empty string turns the enumerated element into a String key.
			String paramName = ""+en.nextElement();
			reqProps.setProperty(paramName, req.getParameter(paramName));
		}
		return reqProps;
	}

	/**
	 * This method is used to get the difference between Agent and OPM servertime
	 * @param timeStampInSec - Agent time in Seconds
	 * @return
	 */

	public static String calculateTimeDiff(String timeStampInSec)
	{
		try{
			// Milliseconds are divided down to seconds so the value is in the same unit as the
			// agent's timestamp.
			long serverTime = System.currentTimeMillis()/1000L;
			long agentTime = Long.parseLong(timeStampInSec);
			long diff = serverTime - agentTime;

			//The time taken for a Flush Response for an Agent request after process the request is approximately 10sec
			if(diff >0&& diff <11)
			{
				diff =0; // To neglect the time deviation
			}else if(diff > 10){
				diff -=10; // Negating the time taken to process Flushresponse and to send the discover request
			}
			return String.valueOf(diff);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * Writes the agent protocol headers from resProps. TIMEDIFF falls back to "0" and
	 * INITIATE_AGENT_UPGRADE falls back to "FALSE". The optional keys AGENT_SESSIONID, FileID and
	 * FILEOPM_CHECKSUM are sent only when present and are then removed from the caller's
	 * Properties, so a second call with the same object will not repeat them.
	 */
	public static void flushResponse(HttpServletResponse response,java.util.Properties resProps)
	{
		if(resProps.containsKey("AGENT_SESSIONID"))
		{
			response.setHeader("AGENT_SESSIONID", resProps.getProperty("AGENT_SESSIONID", ""));
			resProps.remove("AGENT_SESSIONID");
		}
		response.setHeader("agentKey", resProps.getProperty("AGENT_KEY"));
		response.setHeader("timeDiff", resProps.getProperty("TIMEDIFF","0"));
		if(resProps.containsKey("FileID"))
		{
			response.setHeader("FileID", resProps.getProperty("FileID",""));
			resProps.remove("FileID");
		}
		response.setHeader("status", resProps.getProperty("STATUS"));
		response.setHeader("errorCode",resProps.getProperty("ERROR_CODE"));
		response.setHeader("AGENT_UPGRADE", resProps.getProperty("INITIATE_AGENT_UPGRADE","FALSE"));
		if(resProps.containsKey("FILEOPM_CHECKSUM"))
		{
			response.setHeader("FILEOPM_CHECKSUM", resProps.getProperty("FILEOPM_CHECKSUM",""));
			resProps.remove("FILEOPM_CHECKSUM");
		}
	}

	/**
	 * Parses the text as a JSON object and converts it to nested HashMaps and ArrayLists through
	 * getMap and getList. Because HashMap is used, the key order of the JSON text is not kept.
	 * Malformed JSON throws to the caller.
	 */
	public static Map<String,Object> jsonToMap(String jsonStr) throws Exception
	{
		JSONObject jsonObj = new JSONObject(jsonStr);
		return getMap(jsonObj);
	}

	/**
	 * Recursively turns each nested JSONObject into a Map and each JSONArray into a List; any
	 * other value is stored exactly as JSONObject.get returned it.
	 */
	private static Map<String,Object> getMap(JSONObject jsonObj) throws Exception
	{

		Map<String, Object> map = new HashMap<>();
		Iterator keysIter = jsonObj.keys();
		while(keysIter.hasNext())
		{
			String key = (String)keysIter.next();
			Object value = jsonObj.get(key);
			if(value instanceof JSONObject)
			{
				value =getMap((JSONObject)value);
			}else if(value instanceof JSONArray){
				value = getList((JSONArray)value );
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Array counterpart of jsonToMap; the top-level text must be a JSON array, otherwise the
	 * JSONArray constructor throws.
	 */
	public static List jsonToList(String jsonStr) throws Exception
	{
		JSONArray jsonArr = new JSONArray(jsonStr);
		return getList(jsonArr);
	}
	/**
	 * Walks the array by index so element order is kept, and recurses into nested arrays and
	 * objects in the same way getMap does.
	 */
	private static  List getList(JSONArray jsonArr) throws Exception
	{
		List list = new ArrayList();
		int len = jsonArr.length();
		for (int i = 0; i < len; i++) {
			Object value = jsonArr.get(i);
			if(value instanceof JSONArray)
			{
				value =getList((JSONArray)value);
			}else if(value instanceof JSONObject){
				value=getMap((JSONObject)value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Reverse of jsonToMap: nested Maps and Lists are turned back into JSONObject and JSONArray
	 * before the text is produced.
	 */
	public static String mapToJSON(Map<String,Object> map) throws Exception
	{
		JSONObject jsonObj= mapToJSONObject(map);
		return jsonObj.toString();
	}

	/**
	 * Any value that is neither a Map nor a List is passed straight to JSONObject.put, so it must
	 * be a type the JSON library accepts.
	 */
	private static JSONObject mapToJSONObject(Map<String,Object> map) throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		for(String key:map.keySet())
		{
			Object value = map.get(key);
			if(value instanceof Map)
			{
				value = mapToJSONObject((Map<String,Object>)value);
			}else if(value instanceof List){
				value = listToJSONArray((List<Object>)value);
			}
			jsonObj.put(key, value);
		}

		return jsonObj;
	}

	public static String listToJSON(List list) throws Exception
	{
		JSONArray jsonArr = listToJSONArray(list);
		return jsonArr.toString();
	}
	/**
	 * Converts a List element by element, keeping its order. Each element that is neither a List
	 * nor a Map is logged at INFO level before it is added.
	 */
	private static JSONArray listToJSONArray(List list) throws Exception
	{

		JSONArray jsonArr = new JSONArray();
		int size = list.size();
		for(int i=0;i<size;i++)
		{
			Object value = list.get(i);

			if(value instanceof List)
			{
				value = listToJSONArray((List)value);
			}else if(value instanceof Map){
				value = mapToJSONObject((Map<String,Object>)value);
			}else{
				AgentLogger.printLog(AgentLog.INFO, "else in listToJSONArray :: value"+value);
			}
			jsonArr.put(value);
		}
		return jsonArr;
	}

	/**
	 * Packs the single named file into queryconf.zip in the same directory and returns the zip's
	 * full path. On any failure it logs the error and returns null.
	 */
	private static String addToZip(String filePath, String fileName)
	{
		try {
			String zipFileName = filePath+File.separator+"queryconf.zip";
			ZipTool zipFile = new ZipTool(zipFileName, "zip");
			zipFile.addFile(filePath + File.separator + fileName, "");
			zipFile.stopZipProcess();
			return zipFileName;
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the agent's monitor configuration. It first reads the template
	 * agent/conf/queryconf.txt; if that file cannot be opened, the method returns null. It then
	 * wraps each monitor from getAllMonitorsforDevice in its own workflow entry, writes the result
	 * as UTF-16LE JSON to agent/conf/<agentKey>/queryconf.txt, zips it, records the zip checksum
	 * and returns the zip path. A non-numeric key, or a path outside the conf directory, returns
	 * null without writing anything.
	 */
	public static  String createJsonFile(String agentKey)
	{
		String fileUrl = null;
		String fileName="queryconf.txt";
		try
		{

			Map jsonMap = new LinkedHashMap();
			fileUrl = PureUtils.rootDir +"agent"+File.separator+"conf"+File.separator+ fileName;
				ByteArrayOutputStream baos = null;
				FileInputStream fis = null;
				try{
					fis = new FileInputStream(fileUrl);
					baos = new ByteArrayOutputStream();
					int byteRead = -1;
					while ((byteRead = fis.read()) != -1){
						baos.write(byteRead);
					}
					List workFlows = new LinkedList();
					List queries = getAllMonitorsforDevice(agentKey);
					Iterator it = queries.iterator();
					while(it.hasNext()){
						List wfList = new LinkedList();
						Map recordSetInfo = new LinkedHashMap();
						Map newRecordSet = (Map)it.next();
						wfList.add(newRecordSet);
						recordSetInfo.put("wfname", "default");
						// The cast expects every monitor map to carry its interval as an Integer.
						recordSetInfo.put("interval", (Integer)newRecordSet.get("interval"));
						recordSetInfo.put("recordSetName", wfList);
						recordSetInfo.put("order", 600);
						workFlows.add(recordSetInfo);
					}
					jsonMap.put("WorkFlows", workFlows);

				}catch(Exception e){
					e.printStackTrace();
					// The finally block below still runs on this early return, so the template
					// streams are closed.
					return null;
				}finally{
					if(fis!=null)
					{	fis.close();}
					if(baos!=null)
					{	baos.close();}
				}

			// Per-agent subdirectory; sendDownLoadRequestForAgentKey and
			// sendDownLoadRequestToAllAgents point agents at queryconf.zip inside this same
			// folder.
			String filePathToSave = "agent"+File.separator+"conf"+File.separator+ agentKey;
			String rootPath = PureUtils.rootDir+filePathToSave;
			fileUrl = rootPath+ File.separator + fileName;
			AgentLogger.printLog(AgentLog.DEBUG , "CreateJsonFile::FileURL is :: "+fileUrl );

			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try {
				// Only write inside the agent conf directory for a numeric agent key
				File agentConfDir = new File(System.getProperty("server.home") + File.separator + "agent" + File.separator + "conf");
				File file = new File(fileUrl);
				// Canonical paths resolve ".." segments and links before the prefix test. The
				// allowed root is built from the server.home system property, while rootPath comes
				// from PureUtils.rootDir, so the check passes only when both point at the same
				// tree.
				if(APIUtil.getInstance().isNumber(agentKey) &&  (file.getCanonicalPath().startsWith(agentConfDir.getCanonicalPath()))) {
					// Creates the agent's folder, and any missing parents, on its first
					// configuration build.
					if(!new File(rootPath).exists()){
						new File(rootPath).mkdirs();
					}
					fos = new FileOutputStream(file);
					// The file is written in UTF-16LE, the same charset getAgentData uses to
					// decode what agents send, so both directions share one encoding.
					Charset charset = Charset.forName("UTF-16LE");
					osw = new OutputStreamWriter(fos,charset);
					String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"),"UTF-16LE");
					osw.write(jsonString);
					osw.flush();
					// From here on fileUrl holds the zip path instead of the text file. If zipping
					// fails, the null from addToZip is what gets passed to the checksum step.
					fileUrl = addToZip(rootPath, fileName);
					AgentMsiHandler.getInstance().addQueryconfChecksum(fileUrl, agentKey);
				}
				else {
					AgentLogger.printLog(AgentLog.CRITICAL, "File Operation Skipped, since filepath is invalid/out of scope");
					return null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				// The writer is closed before its underlying stream; closing the stream a second
				// time has no further effect.
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return fileUrl;
	}


	/**
	 * Removes the whole folder agent/conf/<argument>, the same per-key layout that createJsonFile
	 * creates. Nothing happens if the folder does not exist, and errors are only logged.
	 */
	public static void deleteJsonFile(String deviceName)
	{
		try{
			String fileName = PureUtils.rootDir +"agent"+File.separator+"conf"+File.separator+ deviceName;
			File file = new File(fileName);
			if(file.exists())
			{
				OpManagerUtil.getInstance().deleteDirectory(fileName);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the MOID in the first AgentVsMOMappings row whose AGENTID equals the key. Returns
	 * null when there is no mapping or the query fails.
	 */
	public static Long getMOIDForAgent(String agentKey)
	{
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings","*"));
			Criteria keyCrit= new Criteria(new Column("AgentVsMOMappings","AGENTID"), agentKey, QueryConstants.EQUAL);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
			if(!agentMappingRows.hasNext())return null;
			Row rowElement = (Row)agentMappingRows.next();
			return (Long)rowElement.get("MOID");

		}catch(Exception e1){
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverse lookup, from MOID to AGENTID, returned as text. The string "-1" means no mapping row
	 * was found or the query failed, and sendRequest checks for exactly that value.
	 */
	private static String getAgentKey(String moId)
	{
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings","*"));
			Criteria keyCrit= new Criteria(new Column("AgentVsMOMappings","MOID"), moId, QueryConstants.EQUAL);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
			if(!agentMappingRows.hasNext())return "-1";
			Row rowElement = (Row)agentMappingRows.next();
			return ""+(Long)rowElement.get("AGENTID");

		}catch(Exception e1){
			e1.printStackTrace();
		}
		return "-1";
	}

	/**
	 * True only when an AgentObject row with this AGENTKEY exists. An empty result or any
	 * exception gives false.
	 */
	public static boolean isAgentDevice(String agentKey)
	{
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));
			Criteria keyCrit= new Criteria(new Column("AgentObject","AGENTKEY"), agentKey, QueryConstants.EQUAL);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			if(dobj == null || dobj.isEmpty())
			{
				return false;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Answers from the in-memory session map first. Only keys made entirely of digits fall through
	 * to the database; for example "abc" returns false without a query, and an empty string fails
	 * the regex as well.
	 */
	public static boolean isAgentDeviceInCache(String agentKey){
		if(AgentConstants.agentKeyVsSessionId.containsKey(agentKey)){
			return true;
		}else if(agentKey.matches("^[\\d]+$")){
			return isAgentDevice(agentKey);
		}
		return false;
	} 

	/**
	 * Resolves the device's agent key and asks that agent to download its queryconf. Returns false
	 * when the device has no agent.
	 */
	public static boolean sendRequestToAgentDevice(String moname){
		String deviceAgentKey = AgentDetailsUtil.getAgentIDForDeviceName(moname);
		if(deviceAgentKey==null)
		{
			return false;
		}
		return sendDownLoadRequestForAgentKey(deviceAgentKey);
	}
	/**
	 * Same as sendRequestToAgentDevice but keyed by MOID; the "-1" sentinel from getAgentKey stops
	 * the request.
	 */
	public static boolean sendRequest(String moID){

		String agentKey = getAgentKey(moID);
		if(agentKey.equals("-1"))
		{
			return false;
		}
		return sendDownLoadRequestForAgentKey(agentKey);
	}

	/**
	 * Sends DOWNLOAD_QUERYCONF with a path relative to the server root built from the platform
	 * separator; for key 42 on Linux it is /agent/conf/42/queryconf.zip. Returns true once the
	 * request is handed to AgentRequestHandler, without checking that the zip exists. A thrown
	 * exception is logged and gives false.
	 */
	public static boolean sendDownLoadRequestForAgentKey(String agentKey){
		try{
			String qcFilePath = File.separator+"agent"+File.separator+"conf"+File.separator+agentKey+File.separator+"queryconf.zip";
			java.util.Properties requestDetails = new java.util.Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
			requestDetails.put("agentKey", agentKey);
			requestDetails.put("DOWNLOAD_URL",qcFilePath);
			if(requestDetails!=null){
				AgentRequestHandler.getInstance().sendRequest(requestDetails);
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Looks up the device's agent key and sends a bare request of the given type; returns false
     * when the device has no agent.
     */
    public static boolean sendRequestTypeForMoName(String moname,String reqType){
        String deviceAgentKey = AgentDetailsUtil.getAgentIDForDeviceName(moname);
        if(deviceAgentKey==null)
        {
            return false;
        }
        return sendRequestType(deviceAgentKey,reqType);
    }
	/**
	 * Sends a request made of only REQUEST_TYPE and agentKey. True means the handler call returned
	 * normally; an exception is logged and gives false.
	 */
	public static boolean sendRequestType(String agentKey,String reqType){
		try{
			java.util.Properties requestDetails = new java.util.Properties();
			requestDetails.put("REQUEST_TYPE" , reqType);
			requestDetails.put("agentKey" , agentKey );
			AgentRequestHandler.getInstance().sendRequest(requestDetails);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Adds agentKey to the caller's Properties (changing that object) and sends it. When
	 * isneededImmediate is true, the agent's response from sendRequestAndFetchResponseFromAgent is
	 * returned; otherwise the request is fire-and-forget and null comes back. Null, empty details
	 * or a device without an agent return null before anything is sent, and send errors are logged
	 * and also return null.
	 */
	public static  Object getDataforRequestViaAgent(java.util.Properties requestDetails,String deviceMoName,boolean isneededImmediate){
		Object toRet=null;
		String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
		if(requestDetails == null || requestDetails.isEmpty() || agentKey == null){
			AgentLogger.printLog(AgentLog.DEBUG , "getDataforRequestViaAgent: requesting details are invalid for device "+deviceMoName);
			return null;
		}
		
		requestDetails.put("agentKey" , agentKey ); 
		try{
			if(isneededImmediate){
				toRet = AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
			}
			else{
				AgentRequestHandler.getInstance().sendRequest(requestDetails);
			}
			
		}
		catch(Exception ex){
			AgentLogger.printErr(AgentLog.DEBUG , "Error Occured while sending request: "+requestDetails.getProperty("REQUEST_TYPE")+" for Device "+deviceMoName, ex);
		}
		return toRet;
	}

	/**
	 * Function used to get the IP address of the Server from which the Download will be done.
	 * @return String
	 */
	private static String getLocalServerIPAddress()
	{
		try
		{
			String virtualIP = ITOMFosUtil.getInstance().getVirtualIP();
			// Its result is not kept. If resolving the local host throws, the scan is skipped and
			// the method returns null.
			NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			// First non-loopback IPv4 address that is not the virtual IP
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface nic = (NetworkInterface) en.nextElement();
				for (Enumeration addresses = nic.getInetAddresses(); addresses.hasMoreElements();)
				{
					InetAddress address = (InetAddress) addresses.nextElement();
					if (address instanceof Inet4Address &&!address.isLoopbackAddress()&& !virtualIP.equals(address.getHostAddress()))
					{
						return address.getHostAddress();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Regenerates the agent download file, broadcasts SERVER_CONFIG_UPDATE when the settings cache
	 * holds anything, and then sends every device-mapped agent a queryconf download request. That
	 * last step runs even if the earlier steps threw. The return value is the result of
	 * createAgentDownloadFile, or false if that block threw.
	 */
	public static boolean serverToAgentSyncHandle()
	{
		boolean status = false;
		try
		{
			status = AgentMsiHandler.getInstance().createAgentDownloadFile();
            if(!AgentRequestHandler.agentSettingsCache.isEmpty()){
                AgentUtil.sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
            }
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		sendDownLoadRequestToAllAgents();
		return status;
	}


	/**
	 * Works out the primary and secondary server names, IPs, ports and protocols that agents
	 * should connect to, and stores several of them back into agentSettingsCache. It returns
	 * {"serverInfoJson": configProps}, where most keys and values are passed through
	 * pocoEncryptString. Name resolution failures from InetAddress propagate to the caller.
	 */
	public Map getAgentServerInfo() throws Exception {

		Map serverInfoMap = new LinkedHashMap();

		Map configProps = new LinkedHashMap();
		String serverName = null;
		String ipAddress = null;
		String secServerName = null;
		String serverSecIPAddress =  null;
		String serverPort = null;
		String secServerPort = null;
		String serverProtocol = null;
		String secServerProtocol = null;
		String virtualIp = null;

		String localServerName = null;
		String localIpAddress = null;
		String strLocalPort = null;
		String agentAuthKey = "";

		AgentRemInstaller remInstaller = AgentRemInstaller.getInstance();
			// ProxyEnabled is stored as plain text under a plain key, while the other proxy fields
			// have both key and value encrypted. The user name and password go under the keys
			// PyKey1 and PyKey2.
			if(AgentRequestHandler.agentSettingsCache!=null && !AgentRequestHandler.agentSettingsCache.isEmpty()){
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED")!=null)
            {
                configProps.put("ProxyEnabled", (String) AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED"));
            }
            if(AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")!=null) {
                configProps.put(remInstaller.pocoEncryptString("ProxyByPass"), remInstaller.pocoEncryptString((String) AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")));
            }
            if(AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")!=null) {
                configProps.put(remInstaller.pocoEncryptString("ProxyServerName"), remInstaller.pocoEncryptString((String) AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")));
            }
            if(AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME")!=null) {
                String proxyUserNameEncoded = remInstaller.pocoEncryptString((String) AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME"));
                configProps.put(remInstaller.pocoEncryptString("PyKey1"), proxyUserNameEncoded);
            }
            if(AgentRequestHandler.agentSettingsCache.get("PROXY_PWD")!=null) {
                String proxyPassEncoded = remInstaller.pocoEncryptString((String) AgentRequestHandler.agentSettingsCache.get("PROXY_PWD"));
                configProps.put(remInstaller.pocoEncryptString("PyKey2"), proxyPassEncoded);
            }
			if(AgentRequestHandler.agentSettingsCache.get("SERVER_NAME")!=null)
			{
				localServerName = (String) AgentRequestHandler.agentSettingsCache.get("SERVER_NAME");
			}
			if(AgentRequestHandler.agentSettingsCache.get("SERVER_IPADDRESS")!=null)
			{
				localIpAddress = (String) AgentRequestHandler.agentSettingsCache.get("SERVER_IPADDRESS");
			}
		}

		// Without a configured SERVER_NAME, the local host's canonical name is used.
		if( (localServerName == null) || localServerName.equals(""))
		{
			localServerName=InetAddress.getLocalHost().getCanonicalHostName();
		}
		if( (localIpAddress == null) || localIpAddress.equals(""))
		{
			// On Linux the first site-local, non-loopback, non-link-local address wins, taken
			// interface by interface. On other systems getLocalHost's address is used directly.
			String osType = System.getProperty("os.name").toLowerCase();
			if (osType.indexOf("linux") != -1) {
				Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();
				while(en.hasMoreElements()){
					NetworkInterface netInterface=en.nextElement();
					Enumeration<InetAddress> IpAddr=netInterface.getInetAddresses();
					while(IpAddr.hasMoreElements()){
						InetAddress inetAddress=IpAddr.nextElement();
						if(!inetAddress.isLoopbackAddress()  && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()){
							localIpAddress = inetAddress.getHostAddress();
							break;
						}
					}
					// Leaves the outer loop too once an address has been found; otherwise later
					// interfaces would be scanned for nothing.
					if(localIpAddress != null){
						break;
					}
				}
			} else {
				localIpAddress = InetAddress.getLocalHost().getHostAddress(); //for windows
			}
		}

		Properties failoverProps = FailOverUtil.getFailoverDetails();
		ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
		boolean isMickeyFosEnabled = fosUtil.isMickeyFosEnabled();

		if(isMickeyFosEnabled)
		{
			virtualIp = fosUtil.getVirtualIP();
		}
		// A usable local IP (not "localhost" and not the webclient.standard.ipaddress value) that
		// equals the failover virtual IP is replaced by a physical address from
		// getLocalServerIPAddress. An unusable IP is replaced by the host name.
		if( (localIpAddress!=null) && !localIpAddress.equalsIgnoreCase("localhost") && !localIpAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
		{
			// Verification for Linux VIP Case
			if( (virtualIp != null)&& virtualIp.equals(localIpAddress))
			{
				localIpAddress = getLocalServerIPAddress();
			}
		}
		else{
			localIpAddress  = localServerName;
		}
		// getLocalServerIPAddress can return null, so the host name is used as a last fallback.
		if(localIpAddress == null)
		{
			localIpAddress  = localServerName;
		}
		// On the primary server the local values become the primary ones. The secondary comes from
		// the "Secondary Server" failover entry when the failover Properties hold more than one
		// entry, otherwise from the FOS host name. The else branch mirrors this for a secondary
		// server.
		if(StartupHandlerUtil.getInstance().isPrimaryServer())
		{
			serverName = localServerName;
			ipAddress = localIpAddress;

			if( (failoverProps!=null) && (failoverProps.size()>1))
			{
				Properties secServerDetails = (Properties)failoverProps.get("Secondary Server");
				if(secServerDetails!=null)
				{
					secServerName = secServerDetails.getProperty("Host");
					secServerPort = secServerDetails.getProperty("Port");
					secServerProtocol = secServerDetails.getProperty("Protocol");
				}
			}
			else if(isMickeyFosEnabled)
			{
				secServerName = fosUtil.getFosHostName(false);

			}
			if(secServerName!=null)
			{
				// Resolves the secondary name to an IP. If the result is "localhost" or the
				// standard web client address, the name itself is kept instead.
				serverSecIPAddress = InetAddress.getByName(secServerName).getHostAddress();
				if((serverSecIPAddress==null) || serverSecIPAddress.equalsIgnoreCase("localhost") || serverSecIPAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
				{
					serverSecIPAddress = secServerName;
				}
			}
		}
		else
		{
			secServerName = localServerName;
			serverSecIPAddress = localIpAddress;
			if( (failoverProps!=null) && (failoverProps.size()>1))
			{
				Properties primaryServerDetails = (Properties)failoverProps.get("Primary Server");
				if(primaryServerDetails!=null)
				{
					serverName = primaryServerDetails.getProperty("Host");
					serverPort = primaryServerDetails.getProperty("Port");
					serverProtocol = primaryServerDetails.getProperty("Protocol");
				}
			}
			else if(isMickeyFosEnabled)
			{
				serverName = fosUtil.getFosHostName(true);
			}

			if(serverName!=null)
			{
				ipAddress = InetAddress.getByName(serverName).getHostAddress();
				if((ipAddress==null) || ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
				{
					ipAddress = serverName;
				}
			}
		}
		// The NAT name sent to agents is the virtual IP when failover reports one, otherwise the
		// primary server name.
		String serverFlatName = serverName;
		if(virtualIp!=null)
		{
			serverFlatName = virtualIp;
		}

		// Port precedence is the SERVER_PORT setting, then the web server port, then "8060". Both
		// server ports fall back to this local value when the failover data gave none.
		String strLocalPortConf = (String) AgentRequestHandler.agentSettingsCache.get( "SERVER_PORT");

		if(strLocalPortConf != null && ! strLocalPortConf.equals("")){
			strLocalPort = strLocalPortConf;
		}else{
			strLocalPort = NmsUtil.getWebServerPort();
			if(strLocalPort == null){
				strLocalPort = "8060";
				AgentLogger.printLog(AgentLog.CRITICAL , "OpManagerAgent Json Updation:: Unable to get WebServer port, hence updating it with default Value 8060!!!!!!!!");
			}
		}
		if(serverPort == null){
			serverPort = strLocalPort;
		}
		if(secServerPort == null){
			secServerPort = strLocalPort;
		}

		// The protocol falls back to https when none can be read, and it is the default for both
		// servers.
		String strLocalProtocol = NmsUtil.getProtocolName();
		if(strLocalProtocol == null){
			strLocalProtocol = "https";
			AgentLogger.printLog(AgentLog.CRITICAL , "OpManagerAgent Json Updation:: Unable to get WebServer protocol, hence updating it with default protocol https!!!!!!!!");
		}
		if(serverProtocol == null){
			serverProtocol = strLocalProtocol;
		}
		if(secServerProtocol == null){
			secServerProtocol = strLocalProtocol;
		}


		// A fully qualified DNS name can end with a root dot; for example "opm.corp." becomes
		// "opm.corp". The same trim is applied to each name and address below.
		if((serverName!=null) && serverName.endsWith(".")) // This case will come if the DNS address end with a "."
		{
			serverName = serverName.substring(0,serverName.length()-1);
		}

		if((secServerName!=null) && secServerName.endsWith(".")) // This case will come if the DNS address end with a "."

		{
			secServerName = secServerName.substring(0,secServerName.length()-1);
		}
		if(ipAddress!=null)
		{
			if(ipAddress.endsWith("."))// This case will come if the DNS address end with a "."
			{
				ipAddress = ipAddress.substring(0,ipAddress.length()-1);
			}
			// SERVER_IPADDRESS is written only when absent, so a configured value keeps priority.
			// The SEC_* and NAT_SERVER_NAME entries are overwritten on every call.
			if(!AgentRequestHandler.agentSettingsCache.containsKey("SERVER_IPADDRESS"))
			{
				AgentRequestHandler.agentSettingsCache.put( "SERVER_IPADDRESS", ipAddress);
			}
		}
		if(serverSecIPAddress != null)
		{
			if(serverSecIPAddress.endsWith("."))// This case will come if the DNS address end with a "."
			{
				serverSecIPAddress = serverSecIPAddress.substring(0,serverSecIPAddress.length()-1);
			}
			AgentRequestHandler.agentSettingsCache.put( "SEC_SERVER_IPADDRESS", serverSecIPAddress);
			if(secServerPort!=null)
			{
				AgentRequestHandler.agentSettingsCache.put( "SEC_SERVER_PORT", secServerPort);
			}
			if(secServerProtocol!=null)
			{
				AgentRequestHandler.agentSettingsCache.put( "SEC_SERVER_PROTOCOL", secServerProtocol);
			}
		}
		if(serverFlatName!=null)
		{
			if(serverFlatName.endsWith(".")) // This case will come if the DNS address end with a "."
			{
				serverFlatName = serverFlatName.substring(0,serverFlatName.length()-1);
			}
			AgentRequestHandler.agentSettingsCache.put( "NAT_SERVER_NAME", serverFlatName);
		}

		// Creates the AGENT communication key if none is stored. If the creation fails, the empty
		// key still goes through the encryption below.
		agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
		if(agentAuthKey.isEmpty() || "".equals(agentAuthKey) ){
			boolean updresult = false;
			updresult = PluginFrameworkUtil.getInstance().addCommunicationKey("AGENT");
			if(updresult){
				agentAuthKey =PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT"); 
				AgentLogger.printLog(AgentLog.MAJOR ,"Agent Default Authkey added into DB successfully");
			}else{
				AgentLogger.printLog(AgentLog.MAJOR ,"Unable to update Agent Default Authkey in DB");
			}
		}
		
		// The key is encrypted twice, exactly as pocoDoubleEncryption does.
		String agentAuthKeyTemp = remInstaller.pocoEncryptString(agentAuthKey);
		agentAuthKey = remInstaller.pocoEncryptString(agentAuthKeyTemp); 
		
		configProps.put( remInstaller.pocoEncryptString("ServerName"), remInstaller.pocoEncryptString(serverName));
		configProps.put( remInstaller.pocoEncryptString("ServerFlatName"), remInstaller.pocoEncryptString(serverFlatName));
		configProps.put( remInstaller.pocoEncryptString("ServerIPAddress"), remInstaller.pocoEncryptString(ipAddress));
		configProps.put( remInstaller.pocoEncryptString("ServerProtocol"), remInstaller.pocoEncryptString(serverProtocol));
		configProps.put( remInstaller.pocoEncryptString("ServerSecurePort"), remInstaller.pocoEncryptString(serverPort));
		// Secondary entries are added only when a secondary name was found; the primary entries
		// are always present, even if their values are null.
		if( secServerName!=null)
		{
			configProps.put( remInstaller.pocoEncryptString("SecondaryServerName"), remInstaller.pocoEncryptString(secServerName));
			configProps.put( remInstaller.pocoEncryptString("ServerSecIPAddress"), remInstaller.pocoEncryptString(serverSecIPAddress));
			configProps.put( remInstaller.pocoEncryptString("SecondaryServerPort"), remInstaller.pocoEncryptString(secServerPort));
			configProps.put( remInstaller.pocoEncryptString("SecondaryServerProtocol"), remInstaller.pocoEncryptString(secServerProtocol));
		}
		configProps.put( remInstaller.pocoEncryptString("ProvKey"), agentAuthKey);
		// RequestFlowType is always PUSH_MODEL. The optional NS connection, time format and audit
		// flags are copied unencrypted when they are configured.
		configProps.put( "RequestFlowType", "PUSH_MODEL");
		if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshFlag")) {
			configProps.put("NSConnRefreshFlag", (String) AgentRequestHandler.agentSettingsCache.get("NSConnRefreshFlag"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshInterval")) {
			configProps.put("NSConnRefreshInterval", (String) AgentRequestHandler.agentSettingsCache.get("NSConnRefreshInterval"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("TimeFormat_timet")) {
			configProps.put("TimeFormat_timet", (String) AgentRequestHandler.agentSettingsCache.get("TimeFormat_timet"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("TSAuditDisable")){
			configProps.put("TSAuditDisable", (String) AgentRequestHandler.agentSettingsCache.get("TSAuditDisable"));
		}


		serverInfoMap.put( "serverInfoJson", configProps);

		return serverInfoMap;
	}
	/**
	 * Refreshes the license fields. For example, NumberOfAgents "10" with 12 counted agents sets
	 * the exceeded flag, and "unlimited" sets the count to -1 and clears the flag. With no Agents
	 * module the limit is 5. Null module properties leave both fields unchanged, and a non-numeric
	 * count is logged with the fields unchanged.
	 */
	public static void checkLicenseForAgents(){
		try{
			boolean licensePresent = Wield.getInstance().isModulePresent("Agents");
			if(licensePresent)
			{
				Properties licenseProps = Wield.getInstance().getModuleProperties("Agents");
				if(licenseProps!=null)
				{
					String licenseCount = licenseProps.getProperty("NumberOfAgents");
					if(licenseCount.equalsIgnoreCase("unlimited"))
					{
						isLicenseLimitExceeds = false;
						currentLicenseCount = -1;
					}
					else
					{
						currentLicenseCount = Integer.parseInt(licenseCount);
						int agentsCount = Integer.parseInt(AgentUtil.getAgentsCount());
						if(agentsCount > currentLicenseCount){
							isLicenseLimitExceeds = true;
						}else{
							isLicenseLimitExceeds = false;
						}
					}
				}
			}
			else
			{
				currentLicenseCount = 5;
				int agentsCount = Integer.parseInt(AgentUtil.getAgentsCount());
				if(agentsCount > currentLicenseCount){
					isLicenseLimitExceeds = true;
				}else{
					isLicenseLimitExceeds = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts AgentObject rows whose STATUS is not 1 and returns the count as text. Returns "0"
	 * when the query fails.
	 */
	public static String getAgentsCount() {
		ResultSet rs = null;   
		String count = "0";
		try {
			String query = "Select count(*) from AgentObject where STATUS!="+1;	//No I18N	            
			rs = NmsUtil.relapi.query( query );
			if ( rs.next() ){
				count =String.valueOf(rs.getInt(1));
			}

		} catch ( Exception e ) {                                    
			e.printStackTrace();
		}finally{
			try{
				if(rs != null) {
					rs.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return count;
	}
	
	/**
	 * Returns a map from type to count, with key 0 for the total of device-mapped agents and keys
	 * 2 and 3 for those types. Returns null when the total is not positive, including the -1 error
	 * value, or when an exception occurs.
	 */
	public static HashMap<Integer, Integer> getAgentsTypeVsCount(){
		HashMap<Integer,Integer> countMap = null;
		try{
			int totalAgents = getOPMAgentsCount(0);
			if(totalAgents>0)
			{
				countMap = new HashMap<Integer, Integer>();
				countMap.put(0, totalAgents);
				countMap.put(2, getOPMAgentsCount(2));
				countMap.put(3, getOPMAgentsCount(3));
				
			}
		}catch(Exception ex){
			AgentLogger.printErr(AgentLog.CRITICAL, "[getAgentsTypeVsCount] :: Error occured while getting the agents count", ex);
		}
		return countMap;
	}
	
	/**
	 * Only agents that have a device mapping are counted, because of the inner join. Type 0
	 * applies no TYPE filter, and types 1 to 3 bind TYPE as a parameter. Any other type is logged
	 * and gives -1, as do query errors and an empty result.
	 */
	public static int getOPMAgentsCount(int agentType) { //No I18N
		ResultSet rs = null;
		PreparedStatement ps = null;
		int count = -1;
		String query = "select count(AGENTKEY) from AgentObject AO inner join AgentVsMoMappings AVMO on AO.AGENTKEY=AVMO.AGENTID where STATUS!="+1; // No I18n
		if(agentType>=0 && agentType<=3){
			try {
				if(agentType==0){
					ps = NmsUtil.relapi.getPreparedStatement(query); 
				}else{
					query = query +" and TYPE=?";
					ps = NmsUtil.relapi.getPreparedStatement(query);
					ps.setInt(1, agentType);
				}

				rs = ps.executeQuery();
				if(rs.next()) 
				{
					count = rs.getInt(1);
				}

			} catch (Exception ex) {
				AgentLogger.printErr(AgentLog.CRITICAL,"[GetOPMAgentsCount] :: Error occured while getting agents count for AgentType :: "+String.valueOf(agentType), ex);    // No I18N
			} finally {
				try {
					if(rs != null) {
						rs.close();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}                
			}
		}
		else
		{
			AgentLogger.printLog(AgentLog.CRITICAL, " GetOPMAgentsCount :: The value passed for agentType is invalid "+String.valueOf(agentType));
		}
		return count;
	}

	/**
	 * Compares the presented session id with the cached one, or with the stored one when the cache
	 * has no entry. The comparison is exact and case-sensitive.
	 */
	public static  boolean checkIfSessionIdExists(String curSessionId,String agentKey){
		String sessionId = AgentConstants.agentKeyVsSessionId.get(agentKey);
		if(sessionId == null){
			sessionId = AgentDetailsUtil.getAgentSessionId(agentKey);
		}
		if(sessionId.equals(curSessionId))
		{
			return true;
		}
		return false;
	}
	/**
	 * Returns a new random key from the security utility, or an empty string if generation fails.
	 */
	public static String generateAgentAuthkey(){
		String commKey="";
		try{
			commKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return commKey;
	}

	/**
	 * Reads the whole request body byte by byte and decodes it as UTF-16LE. The body stream is
	 * consumed and cannot be read again. An IOException is logged and gives an empty string.
	 */
	public static String getAgentData(HttpServletRequest req) throws IOException{
		String jsonString = "";
		try
		{
			// This setting affects the servlet's own reader and parameter decoding; the raw bytes
			// below are decoded explicitly with the same charset.
			req.setCharacterEncoding("UTF-16LE");                        
			ByteArrayOutputStream boas = new ByteArrayOutputStream() ;
			int b ;
			ServletInputStream inputStream = req.getInputStream();
			while((b=inputStream.read())!=-1){
				boas.write(b);
			}
			inputStream.close() ;
			jsonString = boas.toString("UTF-16LE");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return jsonString;
	}


	/**
	 * Checks availability in a fixed order: a pending device-down mark (removed on first use)
	 * gives DEVICE_DOWN=true, and a live websocket session gives result=true. Otherwise the last
	 * contact time, from the cache or else the database, decides. An empty Properties object means
	 * unreachable or unknown.
	 */
	public static Properties getAgentAvailProps(String agentMoName){
		Properties availProps = new Properties();
		try{
			Long agentLastComTime = -1L;
			String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentMoName);
			AgentLogger.printErr(AgentLog.CRITICAL, "AgentUtil.getAgentAvailProps :: agentKey -> "+agentKey+ " deviceName -> "+agentMoName);
			if(agentKey==null){
				return  availProps;
			}

			if(AgentStatusHandler.agentVsDevDownMap.containsKey(agentKey)){
				AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
				availProps.setProperty("DEVICE_DOWN","true" );
				AgentLogger.printErr(AgentLog.CRITICAL, "AgentUtil.getAgentAvailProps :: End Device Triggered with reboot");
				return availProps;
			}

			boolean iswebSocketAlive = NSEndPoint.isClientSessionAlive(agentKey);
			AgentLogger.printErr(AgentLog.CRITICAL, "AgentUtil.getAgentAvailProps :: isWebsocketSessionAlive -> "+iswebSocketAlive);
			if(iswebSocketAlive){
				availProps.setProperty("result" , "true");
				return availProps;
			}

			String lastComTime = AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
			if(lastComTime == null){
				AgentLogger.printErr(AgentLog.CRITICAL, "AgentUtil.getAgentAvailProps :: LastUpdatedTime not present in cache");
				agentLastComTime = AgentDetailsUtil.getLastUpdatetimeforAgent(agentMoName);
				if( (agentLastComTime == null) || (agentLastComTime.longValue() == -1) ){
					AgentLogger.printErr(AgentLog.DEBUG, "AgentUtil.getAgentAvailProps :: LastUpdatedTime not present in DB ");
					return availProps;
				}
			}else {
				agentLastComTime = Long.parseLong(lastComTime);
			}
			long currentTime = System.currentTimeMillis();
			AgentLogger.printErr(AgentLog.CRITICAL, "AgentUtil.getAgentAvailProps :: LastUpdatedTime -> "+agentLastComTime+" currentTime -> "+currentTime);
			// Elapsed milliseconds are turned into seconds. For example, a last contact at
			// 1,000,000 ms and a current time of 1,075,000 ms give 75, which is within 80, so
			// result=true; at 1,090,000 ms the gap is 90 and no result is set.
			long monCommunicationInterval = (currentTime - agentLastComTime)/1000;
			AgentLogger.printErr(AgentLog.DEBUG, "AgentUtil.getAgentAvailProps :: LastUpdatedTime interval "+monCommunicationInterval);
			if(monCommunicationInterval<=80){
				availProps.setProperty("result" , "true");
			}
		}catch(Exception ex){
			AgentLogger.printErr(AgentLog.CRITICAL,"[Availability-Agent device]:- Error occured on processing availability data for device:"+agentMoName, ex);
		}
		return availProps;
	}

	/**
	 * Builds a table whose columns follow the TreeSet's sorted order, with one row per result map.
	 * Each map's values must be Strings, and a key missing from a map gives a null cell.
	 */
	public static DefaultTableModel getAgentDataAsTableModel(List resList,TreeSet<String> tableColumns)
	{
		DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray() , 0);
		Iterator itr = resList.iterator();
		while(itr.hasNext())
		{
			Vector values = new Vector();
			Map dataMap = (Map) itr.next();
			for(String col:tableColumns)
			{
				values.add((String)dataMap.get(col));
			}
			wmiOpTableModel.addRow(values);
		}
		return wmiOpTableModel;
	}

	/**
	 * Collects the monitor definitions the agent should run for its device. WMI monitor
	 * definitions, services, processes, the three application service groups and file monitors are
	 * added only for agent-monitored devices. Log file monitors are added for every device found.
	 * An unknown agent key returns an empty list.
	 */
	public static List getAllMonitorsforDevice(String agentKey){
		List queries = new LinkedList();
		String deviceType ="";
		// Default interval when no poll period is known. A pollPeriod is divided by 60 with
		// integer division, so 300 becomes 5 and 90 becomes 1.
		Integer pollInterval = 5;
		String devName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		if(devName == null){
			AgentLogger.printLog(AgentLog.DEBUG , "getAllMonitorsforDevice:: Error Occured on getting DeviceMoid for Specified Agent:"+agentKey);
			return queries;
		}

		// The device must be present in DeviceCacheHandler, because getMoID is called on the
		// lookup result directly.
		Long moId = DeviceCacheHandler.getInstance().getDevice(devName).getMoID();

		if(APIUtil.getInstance().isAgentMonitoredDevice(devName)){
			boolean statusPollEnabled = false;
			OpManagerObject opmObj = APIUtil.getInstance().getMO(devName);
			if(opmObj != null){
				moId =opmObj.getMoID();
				deviceType = opmObj.getType();
			}

			Map statusPollInfo = AgentDetailsUtil.getSPollInfo(devName);
			if(!statusPollInfo.isEmpty()){ 
				if(statusPollInfo.containsKey("pollEnabled")) {
					statusPollEnabled = (boolean)statusPollInfo.get("pollEnabled");
				}
				if(statusPollInfo.containsKey("pollPeriod")){
					pollInterval = (int) (statusPollInfo.get("pollPeriod"))/60;
				}
			}
			List wmiMonitorsList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey,null); //Fetch all the WMIMonitor definitions for the device

			if(!wmiMonitorsList.isEmpty()){ 
				queries.addAll(wmiMonitorsList);
			}

			// Service, process and application-service queries are added only when status polling
			// is enabled and the device's state is not 3.
			if(statusPollEnabled && opmObj.getState() != 3){

				// Builds one WQL query over the monitored service names. For services A and B it
				// becomes "Select Name,DisplayName from Win32_Service WHERE State = 'Running' AND
				// ( Name='A' OR Name='B' )". The condition string turns into " OR " after the
				// first name.
				if(NTServicesDBUtil.getInstance().getDevNTServicesCount(moId) > 0){  //No I18N
					java.util.Vector serviceObjects = WinServicesDBUtil.getInstance().getServices(devName);
					if( (serviceObjects != null) && (!serviceObjects.isEmpty())){
						String wmiQuery = "Select Name,DisplayName from Win32_Service WHERE State = 'Running'";	//No I18N
						String criteria = " AND ( ";	//No I18N
						String condition = "";	//No I18N
						Iterator svcItr = serviceObjects.iterator();
						while(svcItr.hasNext()){
							NTService serObj = (NTService)svcItr.next();
							criteria = criteria+condition+"Name='"+serObj.getServiceName()+"'";	//No I18N 
							condition = " OR ";	//No I18N
						}
						wmiQuery+=criteria+" )";	//No I18N
						Map monMap = new LinkedHashMap();
						monMap.put("Name", "windows_services");	//No I18N
						monMap.put("WMIQUERY",wmiQuery);	//No I18N
						monMap.put("NAMESPACE", "ROOT\\CIMV2");	//No I18N
						monMap.put("interval", pollInterval);	//No I18N
						queries.add(monMap);
					}
				}

				if(ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId) > 0){	//No I18N
					String wmiQuery = "Select ProcessId, Name, ExecutablePath, WorkingSetSize, Handle"; //No I18N
					// The CommandLine column is requested for every device type except exactly
					// "Windows 2000".
					if(!deviceType.equals("Windows 2000")){
						wmiQuery = wmiQuery + ", CommandLine";
					}
					wmiQuery = wmiQuery + " from Win32_Process";
					Map ProcMap = new LinkedHashMap();
					ProcMap.put("Name", "Process.Info");	//No I18N
					ProcMap.put("WMIQUERY", wmiQuery);	//No I18N
					ProcMap.put("NAMESPACE", "ROOT\\CIMV2");	//No I18N
					ProcMap.put("interval",pollInterval);	//No I18N	
					queries.add(ProcMap);	
				}

				// Each of the three application groups below follows the same pattern: the name of
				// every Services row's first linked ServicesDefinition row is joined with OR into
				// a Win32_BaseService query. A failure inside one group is logged and does not
				// stop the others.
				WMIServicesPoller wsp = new WMIServicesPoller();
				DataObject mssqlServicesDO = wsp.getApplicationServicesForDevice(devName,"MSSQL");	//No I18N
				if(mssqlServicesDO != null && !mssqlServicesDO.isEmpty())	
				{

					try
					{
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria = " where ";
						String condition = "";
						Iterator serviceRows = mssqlServicesDO.getRows("Services");	//No I18N
						while(serviceRows.hasNext())
						{
							Row serviceRow = (Row) serviceRows.next();
							Row snRow = mssqlServicesDO.getFirstRow("ServicesDefinition", serviceRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							criteria += condition+"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery += criteria;
						Map mssqlMap = new LinkedHashMap();
						mssqlMap.put("Name", "mssql_services");	//No I18N
						mssqlMap.put("WMIQUERY", wmiQuery);	//No I18N
						mssqlMap.put("NAMESPACE", "ROOT\\CIMV2");	//No I18N
						mssqlMap.put("interval",pollInterval);	//No I18N	
						queries.add(mssqlMap);	
					}
					catch (Exception dae)
					{
						dae.printStackTrace();
					}
				}

				DataObject adServicesDO = wsp.getApplicationServicesForDevice(devName,"AD");	
				if(adServicesDO != null && !adServicesDO.isEmpty())	
				{

					try
					{
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria = " where ";
						String condition = "";
						Iterator serviceRows = adServicesDO.getRows("Services");	
						while(serviceRows.hasNext())
						{
							Row serviceRow = (Row) serviceRows.next();
							Row snRow = adServicesDO.getFirstRow("ServicesDefinition", serviceRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							criteria += condition+"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery += criteria;
						Map adMap = new LinkedHashMap();
						adMap.put("Name", "AD_services");	//No I18N
						adMap.put("WMIQUERY", wmiQuery);	//No I18N
						adMap.put("NAMESPACE", "ROOT\\CIMV2");	//No I18N
						adMap.put("interval",pollInterval);	//No I18N
						queries.add(adMap);	
					}
					catch (Exception dae)
					{
						dae.printStackTrace();
					}
				}

				DataObject xchgServicesDO = wsp.getApplicationServicesForDevice(devName,"Exchange");
				if(xchgServicesDO != null && !xchgServicesDO.isEmpty())	
				{

					try
					{
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria = " where ";
						String condition = "";
						Iterator serviceRows = xchgServicesDO.getRows("Services");	//No I18N
						while(serviceRows.hasNext())
						{
							Row serviceRow = (Row) serviceRows.next();
							Row snRow = xchgServicesDO.getFirstRow("ServicesDefinition", serviceRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							criteria += condition+"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery += criteria;
						Map xchgMap = new LinkedHashMap();
						xchgMap.put("Name", "exchange_services");	//No I18N
						xchgMap.put("WMIQUERY", wmiQuery);	//No I18N
						xchgMap.put("NAMESPACE", "ROOT\\CIMV2");	//No I18N
						xchgMap.put("interval",pollInterval);	//No I18N	
						queries.add(xchgMap);	
					}
					catch (Exception dae)
					{
						dae.printStackTrace();
					}
				}
			}

			// The file monitor map is also cached per device name, replacing any earlier entry.
			// Each monitor's arguments are its quoted path followed by " 2"; for example, the path
			// C:\logs\a.txt gives "\"C:\logs\a.txt\" 2".
			Map fileMonitorMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(moId);
			try {
				if(!fileMonitorMap.isEmpty()){		
					AgentConstants.fileMonitorCache.put(devName, fileMonitorMap);
					Iterator fileItr = fileMonitorMap.entrySet().iterator();
					while(fileItr.hasNext()){
						Map.Entry entry = (Map.Entry)fileItr.next();
						Map fileMon = new HashMap();
						FileMonitorObject fObj =  (FileMonitorObject)entry.getValue();
						String command = "\""+fObj.getFilePath()+"\" "+ 2;
						fileMon.put("Name", "FILEMONITOR");    //No I18N
						fileMon.put("MONITOR_ID",String.valueOf(fObj.getFileMonitorID()));
						fileMon.put("interval", fObj.getPollInterval());
						fileMon.put("ARGUMENTS", command); //No I18N					
						queries.add(fileMon);
					}
				}
			} catch (Exception fe) {
				fe.printStackTrace();
			}
		}

		// Runs for agent-monitored and other devices alike, using the MOID from the device cache
		// or, for agent-monitored devices, from the MO lookup.
		List logFileMonitorsList= AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId);
		if (!logFileMonitorsList.isEmpty()) {
			queries.addAll(logFileMonitorsList);
		}
		return queries;
	}
	
	/**
	 * Sends a queryconf download request for the device's agent. A "-1" key gives false. A null
	 * key makes the equals call throw, and the catch turns that into false.
	 */
	public static boolean sendRequestbyMoName(String deviceMoName)
	{
		try
		{
			String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
			if(agentKey.equals("-1"))
			{
				return false;
			}
			sendDownLoadRequestForAgentKey(agentKey);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only devices whose agent type is "MON-AGENT", ignoring case, get a fresh download request.
	 * An exception stops the rest of the list.
	 */
	public static void updateAgentForNTServiceMonitor(java.util.Vector devNamesList)
	{
		try
		{
			Iterator itr = devNamesList.iterator();
			while(itr.hasNext())
			{
				String devName = (String)itr.next();
				String agentType = APIUtil.getInstance().getDeviceAgentType(devName);
				if(agentType!=null)
				{
					if(agentType.equalsIgnoreCase("MON-AGENT"))
					{
						sendRequestbyMoName(devName);
					}
				}
			}
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the MON-AGENT devices that currently have no process monitors. The MO lookup must
	 * succeed for every name; an exception ends the scan and the names gathered so far are
	 * returned.
	 */
	public static List<String> agentsToUpdateForProcessMonitor(List<String> deviceMONames)
	{
		List<String> agentDevToBeUpdated = new ArrayList<String>();
		try
		{

			for(String moName : deviceMONames)
			{
				OpManagerObject opmObj = APIUtil.getInstance().getMO(moName);
				if(opmObj.getAgentType()!=null)
				{
					if(opmObj.getAgentType().equalsIgnoreCase("MON-AGENT"))
					{
						long devProcCount = ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(opmObj.getMoID());
						if(devProcCount<1)
						{
							agentDevToBeUpdated.add(moName);
						}

					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return agentDevToBeUpdated;
	}


	/**
	 * Re-runs every discovery rule set against this one device. Does nothing when the MO cannot be
	 * found, and rule engine errors are only logged.
	 */
	public static void rerunRuleEngineForDevices(Long devMoId)
	{
		String devMoName = MODBUtil.getInstance().getMONameForId(devMoId);
		OpManagerObject opmobj = APIUtil.getInstance().getMO(devMoName);
		if(opmobj!=null)
		{
			try
			{
				List ruleList = RuleAPI.getDiscoveryRuleSetsList();
				List objList = new ArrayList();
				objList.add(opmobj);
				DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
			}
			catch(Exception re)
			{
				AgentLogger.printErr(AgentLog.DEBUG, "[RegisterAgent::]Exception Occured while re-running the Rule Engine for device::"+devMoName, re);
			}
		}

	}
	/**
	 * Reads the MANAGED column as text and returns true only when it equals "true", ignoring case.
	 * A missing row or a query error gives false. The result set and statement are closed
	 * separately, so a failure closing one does not skip the other.
	 */
	public static boolean isManagedDevice(String devMoName)
	{
		boolean isManaged = false;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String query = "select MANAGED from ManagedObject WHERE NAME = ?"; //No I18N
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, devMoName);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				String managedStr = rs.getString("MANAGED");
				if(managedStr != null && managedStr.equalsIgnoreCase("true"))
				{
					isManaged = true;
				}
			}
		}
		catch(Exception e){
			AgentLogger.printErr(AgentLog.CRITICAL,"isManagedDevice:: Error Occured on getting Managed status for device: "+devMoName, e);
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
			}
			catch (Exception re) {
				re.printStackTrace();
			}
			try {
				if(stmt != null){
					stmt.close();
				}
			}
			catch (Exception se) {
				se.printStackTrace();
			}
		}
		return isManaged;
	}
	/**
	 * Updates the stored agent type first and the topology object's agentType second. If the
	 * database update fails, the topology is left alone. If the device is then missing from the
	 * topology, false is returned but the database change stays.
	 */
	public static boolean agentTypeUpdation(String devMoName,String agentKey,String agentType,int typeId)
	{
		try
		{
			OpManagerObject opmObj = null;
			boolean updated = AgentDetailsUtil.updateAgentType(agentKey, typeId);
			if(! updated)
			{
				return Boolean.FALSE;
			}
			TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			opmObj=(OpManagerObject) topo.getByName(devMoName);

			if(opmObj == null)
			{
				return Boolean.FALSE;
			}
			opmObj.setAgentType(agentType);
			topo.updateObject(opmObj, true, false);
			return Boolean.TRUE;
		}catch(Exception ex)
		{
			AgentLogger.printErr(AgentLog.DEBUG, "[UpdateAgentTYPE::] Exception occurred on updating AgentType for device::"+devMoName+" TYPE::"+agentType, ex);
			return Boolean.FALSE;
		}
	}

	/**
	 * Detaches an agent from its device. When no mapping exists, nothing is done and true is
	 * returned. With a positive MOID it disables the device's agent polling (only if the device is
	 * agent-monitored), resets the type to "" and 1, and removes the mapping. A mapping with MOID
	 * 0 or less skips those steps. In both mapped cases the agent is then sent DELETE_DEVICE. A
	 * false return leaves the earlier steps applied.
	 */
	public static boolean agentTONormalDevConversion(String agentKey)
	{
		Long mappedMoid = AgentUtil.getMOIDForAgent(agentKey);
		String mappedDevice = null;
		if(mappedMoid != null)
		{
			if(mappedMoid>0)
			{
				mappedDevice = MODBUtil.getInstance().getMONameForId(mappedMoid);
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(mappedDevice);
				if(isAgentDevice)
				{
					if( !AgentUtil.disablePollingPDs(mappedDevice))
					{
						return Boolean.FALSE;
					}	
				}
				if(!AgentUtil.agentTypeUpdation(mappedDevice, agentKey,"",1))
				{
					return Boolean.FALSE;
				}
				AgentDetailsUtil.removeDeviceMapping(mappedMoid.toString());
			}
			AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");
		}
		return Boolean.TRUE;
	}
	/**
	 * Deactivates the device's WMI polled data and its status polled data, clearing the owner and
	 * setting the reporting server to "". Failures on single WMI entries are logged and skipped. A
	 * failure on the status entry returns false.
	 */
	public static boolean disablePollingPDs(String deviceMoName)
	{
		if(deviceMoName == null)
		{
			return Boolean.FALSE;
		}
		try
		{
			//WMIPDs
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			Properties match = new Properties();
			match.setProperty("parentObj", deviceMoName);
			match.setProperty("protocol", "WMI");
			Vector<PolledData> polledDataList = pollAPI.getObjects("PolledData",match);
			if(polledDataList != null)
			{ 
				for(PolledData pd:polledDataList)
				{
					try
					{
						PolledData toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
						toEditPd.setOwnerName(null);
						toEditPd.setReportingServer("");
						toEditPd.setActive(false);
						pollAPI.modifyPoll(toEditPd, true);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			//StatusPolldPD
			String statPdKey = "stat\t"+deviceMoName+"\t"+"2.2.1.16";
			PolledData statPD = pollAPI.getPolledData(statPdKey);
			statPD.setOwnerName(null);
			statPD.setReportingServer("");
			statPD.setActive(false);
			pollAPI.modifyPoll(statPD, true);
		}catch(Exception e)
		{
			AgentLogger.printErr(AgentLog.DEBUG,"[disablePollingPDs::] Exception occured while disabling Polling Pds for device::"+deviceMoName,e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}

	/**
	 * Moves the device's polled data, matched by agent name, to report through its parent object.
	 * SCRIPT, SNMP, HWMON, URL, INTF and IPMI entries are also deactivated, WMI and SPOLL entries
	 * only get the new reporting server, and any other protocol is left as it is. Every
	 * checked-out entry is unlocked in finally.
	 */
	public static void updatePollingPDs(String deviceMoName)
	{
		if(deviceMoName == null)
		{
			return;
		}
		AgentLogger.printLog(AgentLog.DEBUG, "[updatePollingPDs]:- Going to Update Pds for existing device:"+deviceMoName);
		try
		{
			//Agent PDs
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			Properties match = new Properties();
			match.setProperty("agent", deviceMoName);
			Vector<PolledData> polledDataList = pollAPI.getObjects("PolledData",match);
			if(polledDataList != null)
			{ 
				PolledData toEditPd = null;
				for(PolledData pd:polledDataList)
				{
					try
					{
						toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
						String protocol = pd.getProtocol();
						if(protocol.equals("SCRIPT") || protocol.equals("SNMP") || protocol.equals("HWMON")|| protocol.equals("URL")|| protocol.equals("INTF") || protocol.equals("IPMI"))
						{
							toEditPd.setActive(false);
							toEditPd.setReportingServer(pd.getParentObj());
						}
						else if(protocol.equals("WMI") || protocol.equals("SPOLL")) 
						{
							toEditPd.setReportingServer(pd.getParentObj());
						}
						else
						{
							// The finally block below still runs for skipped protocols, so entries
							// checked out but not modified are unlocked too.
							continue;
						}
						pollAPI.modifyPoll(toEditPd, true);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						try
						{
							if(toEditPd!=null)
							{
								pollAPI.unlock(toEditPd);
							}
						}catch(Exception e){e.printStackTrace();}

					}

				}
			}
			else
			{
				AgentLogger.printLog(AgentLog.CRITICAL, "[UpdatePollingPDs::] No Pds are available for device::"+deviceMoName);
			}
		}catch(Exception e)
		{
			AgentLogger.printErr(AgentLog.DEBUG,"[UpdatePollingPDs::] Exception occured while updating Polling Pds for device::"+deviceMoName,e);
		}

	}

	/**
	 * Either converts the mapped device to agent-based monitoring or simply maps the agent to it.
	 * Conversion needs all of these: monitoring agents not disabled, not the standard edition, and
	 * a previous type of 1 or 3 or an explicit "true" conversion flag. It also requires https and
	 * a device that is not a virtual host type. Every path writes an audit entry with the result
	 * message and returns {converted, resultMsg}.
	 */
	public Map updateAgentDetails(String agentKey,Long mappedDevMoid,String monAgentConvertion , int prevAgentType , boolean isMonAgentDisabled)
	{
		String retMsg = null;
		boolean isSucceed = Boolean.FALSE;
		Map toRet = new HashMap();
		Properties auditProps = new Properties();
		String dispNameOfMappedDevice = "";
		String agentHostName="";
		try {
			agentHostName = (String)AgentDetailsUtil.getAgentDetails(agentKey).get("hostName");
			agentHostName = (agentHostName == null )?agentKey:agentHostName;
			auditProps.put("MOID",mappedDevMoid+"");
			auditProps.put("TIME",System.currentTimeMillis()+"");
			auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.update")+"");
			// LEVEL is stored as an Integer object; put is used because setProperty would only
			// accept Strings.
			auditProps.put("LEVEL",1);
			dispNameOfMappedDevice = AgentDetailsUtil.getDeviceNameFromMoid(mappedDevMoid);
			if((!isMonAgentDisabled && !NmsUtil.isOPMStandardEdition && (prevAgentType == 1 || prevAgentType == 3 || (monAgentConvertion != null && monAgentConvertion.equalsIgnoreCase("true")))))
			{
				if(NmsUtil.getProtocolName().equalsIgnoreCase("https")) {
					OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(mappedDevMoid);
					if(opmObj != null){
						if((opmObj.getVirtualType() != null) && VirtualizationUtil.getVirtualHostTypes().contains(opmObj.getVirtualType())){
							retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.hypervhost.notsupported") , new Object[]{dispNameOfMappedDevice});
							AgentLogger.printLog(AgentLog.CRITICAL , "[updateAgentDetails::] Agent Based Monitoring is not supported for "+opmObj.getVirtualType()+" DeviceName: "+dispNameOfMappedDevice);
						}else {
							// The conversion also updates the mapping and the type (the true
							// flag). A MAPPING_DEVICE request then tells the agent about it, and
							// the send result only controls the debug log.
							boolean convrtResult = AgentUtil.MonAgentConversionUtil(agentKey, mappedDevMoid ,true);
							if(convrtResult)
							{
								isSucceed = Boolean.TRUE;
								retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.logFileToAgent.success"),new Object[]{dispNameOfMappedDevice,agentHostName});
								if(AgentUtil.sendRequestType(agentKey, "MAPPING_DEVICE"))
								{
									AgentLogger.printLog(AgentLog.DEBUG ,"[updateAgentDetails::] Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString()+" is converted into Agent Based Monitoring Successfully.");
								}
							}else
							{
								retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed") ,new Object[]{dispNameOfMappedDevice,agentHostName});
							}}
					}else
					{
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed") ,new Object[]{dispNameOfMappedDevice,agentHostName});
					}
				}else
				{
					retMsg =  NmsUtil.GetString("webclient.agent.conversion.failed.ssldisable"); //No I18N
				}
			}else
			{
				//for mapping
				if(AgentDetailsUtil.removeAgentMapping(agentKey,true,-4L))
				{
					if(AgentDetailsUtil.updateAgentMapping(agentKey,mappedDevMoid))
					{
						if(prevAgentType == 1)
						{
							// A previous type 1 agent becomes type 2 once it is mapped to a
							// device. The download request then pushes the device's monitor
							// configuration to it.
							AgentDetailsUtil.updateAgentType(agentKey, 2);
						}
						AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.mapped.successfully.device"),new Object[]{agentHostName,dispNameOfMappedDevice});
						isSucceed = Boolean.TRUE;
					}else {
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping") ,new Object[]{dispNameOfMappedDevice,agentHostName});
					}
				}else
				{
					retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unableto.removethe.previousmapping") ,new Object[]{dispNameOfMappedDevice,agentHostName});
				}
			}
		} catch (Exception uptEx) {
			AgentLogger.printErr(AgentLog.CRITICAL , "Error occured while Converting/Mapping the Agent for Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString()+" AgentKey:"+agentKey,uptEx);
			retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping") ,new Object[]{dispNameOfMappedDevice,agentHostName});
		}

		auditProps.put("DESCRIPTION",retMsg);
		AuditUtil.getInstance().auditEntry(auditProps);
		toRet.put("converted", isSucceed);
		toRet.put("resultMsg", retMsg);
		return toRet;
	}

	/**
	 * Requires a non-null key and a MOID greater than 0. When agentUpdtNeeded is false, the
	 * mapping and type updates are skipped because the caller has already done them. It then moves
	 * polling to the agent, removes the WMI host resource and the WMI and SNMP credential maps,
	 * turns off hardware monitoring if it was on, and unmanages the device's URLs and interfaces.
	 * An exception part-way leaves the earlier steps applied and returns false.
	 */
	public static boolean MonAgentConversionUtil(String agentKey, Long mappedDevMoid, boolean agentUpdtNeeded)
	{
		boolean isSucceed = Boolean.FALSE;
		try
		{
			if((agentKey != null) && (mappedDevMoid != null) && (mappedDevMoid >0 ) )
			{
				if(!agentUpdtNeeded || (AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)))
				{

					String mappedDevMoName = MODBUtil.getInstance().getMONameForId(mappedDevMoid);
					if(mappedDevMoName!=null)
					{
						if(!agentUpdtNeeded|| AgentUtil.agentTypeUpdation(mappedDevMoName,agentKey, "MON-AGENT", 3))
						{
							updatePollingPDs(mappedDevMoName);
							HostResourceAPI.getInstance().deleteObject(mappedDevMoName, "WMI");
							APIDBUtil.getInstance().deleteCredMapTable("WMICredentialMap",mappedDevMoid);
							APIDBUtil.getInstance().deleteCredMapTable("SNMPCredentialMap",mappedDevMoid);

							boolean isHardware = HardwareSensorUtil.isHWMonitored(mappedDevMoid);
							if(isHardware)
							{
								HardwareSensorUtil.enableorDisableHWforDevice(mappedDevMoName, "false");
							}
							APIUtil.getInstance().unManageURLsforDevice(mappedDevMoName); //No I18N
							APIUtil.getInstance().unManageInterfacesForDevices(mappedDevMoName); //No I18N
							isSucceed = Boolean.TRUE;
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			AgentLogger.printErr(AgentLog.CRITICAL,"[MonAgentConversionUtil]:: Exception Occured while converting to Monitoring Agent having agentKey::"+agentKey+" DeviceMoidToMap: "+mappedDevMoid.toString(), e);
		}
		return isSucceed;
	}

	/**
	 * Accepts only a non-empty numeric port, stores it in webPort and then broadcasts
	 * WEBPORT_UPDATE to every agent. Null, empty or non-numeric input is logged and ignored.
	 */
	public static void updateWebPortToAgents(String webPortNum)
	{
		try{		
			if ( ( webPortNum == null ) || (webPortNum.equals("")) || (!APIUtil.getInstance().isNumber(webPortNum) ))  {
				AgentLogger.printLog(AgentLog.DEBUG ,"[updateWebPortToAgents]:: Skipping WebServer port update request due to invalid webport");
				return;
			}
			webPort = webPortNum;
			Properties requestDetails = new Properties();
			requestDetails.setProperty("REQUEST_TYPE", "WEBPORT_UPDATE");
			sendRequestToAllAgents(requestDetails);
		}catch(Exception e){
			AgentLogger.printErr(AgentLog.CRITICAL ,"[updateWebPortToAgents]:: Unable to process WebServer port update request",e);	
		}
	}

	/**
	 * Ignores null or empty input. Otherwise it stores the address in virtualIP before
	 * broadcasting SERVER_VIP_UPDATE.
	 */
	public static void updateVitualIPToAgents(String virtualIp)
	{
		try{		
			if ( ( virtualIp == null ) || (virtualIp.equals(""))  )  {
				AgentLogger.printLog(AgentLog.DEBUG ,"[updateVitualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
				return;
			}
			virtualIP = virtualIp;
			Properties requestDetails = new Properties();
			requestDetails.setProperty("REQUEST_TYPE", "SERVER_VIP_UPDATE");
			sendRequestToAllAgents(requestDetails);
		}catch(Exception e){
			AgentLogger.printErr(AgentLog.CRITICAL ,"[updateVitualIPToAgents]:: Unable to process Virtual IP update request",e);	
		}
	}

	/**
	 * @param requestDetails , should contains "REQUEST_TYPE" value.
	 */
	public static void sendRequestToAllAgents(java.util.Properties requestDetails)
	{
		try
		{
			List<String> agentList = AgentDetailsUtil.getAllAgentKeys();
			for(String agentKey : agentList)
			{
				requestDetails.setProperty("agentKey", agentKey);
				try
				{
					AgentRequestHandler.getInstance().sendRequest(requestDetails);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

			}
			AgentLogger.printLog(AgentLog.CRITICAL, "[sendRequestToAllAgents::] REQUEST_TYPE : "+requestDetails.getProperty("REQUEST_TYPE"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Null or empty request types are ignored; otherwise a Properties object holding just
	 * REQUEST_TYPE is broadcast.
	 */
	public static void sendRequestToAllAgents(String requestType)
	{
		if((requestType == null) || (requestType.equals("")))
		{
			return;
		}
		java.util.Properties requestDetails = new java.util.Properties();
		requestDetails.setProperty("REQUEST_TYPE", requestType);
		sendRequestToAllAgents(requestDetails);	
	}

	/**
	 * Covers only agents mapped to devices. For each one, the single reused Properties object gets
	 * its key and its queryconf.zip path, which has the same layout as
	 * sendDownLoadRequestForAgentKey.
	 */
	public static void sendDownLoadRequestToAllAgents()
	{
		try
		{
			List<String> agentList = AgentDetailsUtil.getAllDevMappedAgents();
			java.util.Properties requestDetails = new java.util.Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
			for(String agentKey : agentList)
			{
				String qcFilePath = File.separator+"agent"+File.separator+"conf"+File.separator+agentKey+File.separator+"queryconf.zip";
				requestDetails.put("agentKey", agentKey);
				requestDetails.put("DOWNLOAD_URL",qcFilePath);
				try
				{
					AgentRequestHandler.getInstance().sendRequest(requestDetails);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

			}
			AgentLogger.printLog(AgentLog.CRITICAL, "Send DownLoadRequest To All Agents Finished Successfully !!!");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Derives the install directory from user.dir by removing a trailing "bin" or
	 * "troubleshooting"; for example "/opt/opm/bin" becomes "/opt/opm/" with the separator kept.
	 * If user.dir is shorter than three characters the substring throws, the error is logged and
	 * "" is returned.
	 */
	private String getOPMDirectory()
	{
		String dir="";
		try{
			String rootDir = System.getProperty("user.dir");
			if(rootDir != null){
				if(rootDir.substring(rootDir.length()-3, rootDir.length()).equals("bin")){
					dir = rootDir.substring(0, rootDir.length()-3);
				}else if(rootDir.length()>15 && rootDir.substring(rootDir.length()-15, rootDir.length()).equals("troubleshooting")){
					dir = rootDir.substring(0, rootDir.length()-15);
				}else {
					dir = rootDir;
				}

			}else{
				dir = PureUtils.rootDir;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return dir;
	}


	public int initDeployAgent(String deviceName,String userName, String password)
	{
		long remInstallRetCode = 8110L;
		try
		{
			String domainName = deviceName;
			String agentSrcDIR = getOPMDirectory(); 
			boolean isSecondaryServer = !StartupHandlerUtil.getInstance().isPrimaryServer();
			String productServerName = null;
			String productServerIpAddress = null;
			int index = userName.indexOf("\\");
			if(index!=-1)
			{
				domainName = userName.substring(0,index);
				userName = userName.substring(index+1);
				if(domainName.equals("."))
				{
					domainName = deviceName;
				}
			}
			else
			{
				int atIndex = userName.indexOf("@");
				if(atIndex!=-1)
				{
					domainName = userName.substring(atIndex+1);
					userName=userName.substring(0,atIndex);

				}
			}
			try
			{
				productServerName=InetAddress.getLocalHost().getCanonicalHostName();
				productServerIpAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException uHE)
			{
				uHE.printStackTrace();
			}
			try
			{
				/*check the availability of agent file in OPMInstallation dirctory & check the Checksum if OPMadmin settings keeps enabled.*/ 
				String validatResltStr = AgentMsiHandler.getInstance().deployAgentPreValidation();
				AgentLogger.printLog(AgentLog.DEBUG,"[DeployAgent]:- Agent deployment preValidation check completed for "+deviceName+" with resultcode : "+validatResltStr);
				if(validatResltStr.equals("FAILED_FILE_NOT_FOUND")){
					remInstallRetCode = 8114L;
				}else if(validatResltStr.equals("FAILED_CHECKSUM")){
					remInstallRetCode = 8113L;
				}else if(validatResltStr.equals("FAILED_INSTALLER_DISABLED") || validatResltStr.equals("ERROR_SUCCESS")){  
					if(validatResltStr.equals("FAILED_INSTALLER_DISABLED")){
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE,deviceName,userName,domainName,password,agentSrcDIR, isSecondaryServer, productServerName,productServerIpAddress, NmsUtil.getProtocolName(), AgentDetailsUtil.getUpgradeVersion(), Boolean.FALSE);
					}else {
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE,deviceName,userName,domainName,password,agentSrcDIR, isSecondaryServer, productServerName,productServerIpAddress, NmsUtil.getProtocolName(), AgentDetailsUtil.getUpgradeVersion(),Boolean.TRUE);	
					}
					AgentLogger.printLog(AgentLog.CRITICAL, "[InitDeployAgent]:- Deploying Agent on client Machine has successfully done with ReturnCode : "+remInstallRetCode +" - "+AgentRemInstaller.getErrorMsgForErrorCode(remInstallRetCode, deviceName));
					// A result of 0 becomes 8104. Codes 8104 to 8110 and 60005 to 60009 pass
					// through unchanged, and anything else is folded into 8110; for example 9000
					// becomes 8110 while 60007 stays.
					if(remInstallRetCode == 0){
						remInstallRetCode = 8104L;
					}else if( remInstallRetCode < 8104L || (remInstallRetCode > 8110L && remInstallRetCode < 60005L) || remInstallRetCode > 60009L)
					{
						remInstallRetCode = 8110L;
					}
				}

			} catch (Exception ex) {
				AgentLogger.printErr(AgentLog.CRITICAL,"[InitDeployAgent]:: Error occured on deploying Agent via Native process", ex);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		// Only the local parameter is cleared; the caller's String is not affected.
		password = null;
		return (int)remInstallRetCode;
	}
	
	/**
	 * Returns the raw value of the named AgentObject column from the first row matching the key.
	 * Returns null when no row exists or the query fails.
	 */
	public static Object getAgentProperty(String agentKey,String columnName)
	{
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));
			Criteria keyCrit= new Criteria(new Column("AgentObject","AGENTKEY"), agentKey, QueryConstants.EQUAL);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			Iterator agentRows = dobj.getRows("AgentObject");
			if(!agentRows.hasNext())return null;
			Row rowElement = (Row)agentRows.next();
			return rowElement.get(columnName);
		}catch(Exception e1){
			AgentLogger.printErr(AgentLog.DEBUG, "[getAgentTypeAO]:: Error occured on fetching AgentType from DO",e1);
		}
		return null;
	}
	
	/**
	 * Requires a non-empty key and property name and a non-null value, and updates every
	 * AgentObject row with that key. The result is true once the database update succeeds, even if
	 * the later probe notification throws and is only logged.
	 */
	public boolean setAgentProperty(String agentKey, String property, Object value) {
		boolean res = false;
		if(agentKey != null && !"".equals(agentKey) && property != null && !"".equals(property) && value != null){
			try{
				UpdateQuery updateAgentMap=new UpdateQueryImpl("AgentObject");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentObject","AGENTKEY"),agentKey,QueryConstants.EQUAL));
				updateAgentMap.setUpdateColumn(property, value);
				DataAccess.update(updateAgentMap);
				res = true;
				if(NmsUtil.isMSPProbe){
					MonitorNotifier.sendUpdateQuery(updateAgentMap,385,3);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Can only lower the flag. For example, with a limit of 5 and the count back down to 5, the
	 * exceeded flag is cleared. It never sets the flag; that is left to checkLicenseForAgents.
	 */
	public static void updateAgentLicenseCount()
	{
		if(isLicenseLimitExceeds)
		{
			int currentCount = Integer.parseInt(AgentUtil.getAgentsCount());
			if(currentCount <= currentLicenseCount){
				isLicenseLimitExceeds=false;
			}	
			
		}
	}
	
	/**
	 * Deletes one agent named by the selectedDevices parameter. The caller must have put user
	 * Properties with isUserAuthorized into APIThreadLocal, and an unauthorized user gets the
	 * no-privilege error. The agent details must provide type as an int and moId as a Long. Types
	 * 2 and 3 need a mapped device, and customer users are limited to devices they may see. Type 3
	 * removes the device itself, while types 1 and 2 are uninstalled or deleted depending on
	 * status.
	 */
	public Map deleteAgentDetails(HttpServletRequest request) {
		Map toRet = new HashMap();
		Map errMsg = new HashMap();

		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (boolean)userProps.get("isUserAuthorized"); 
		if(!isUserAuthorized) {
			errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
			toRet.put("error", errMsg);
			return toRet;
		}

		String agentKey = request.getParameter("selectedDevices");
		Properties auditProps = new Properties();
		String agentHostName = null;
		String successMsg = null;
		int agentType = 0;
		boolean isSucceed = true;
		try {
			auditProps.put("TIME",System.currentTimeMillis()+"");
			auditProps.put("MOID","-1");
			auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")+"");
			auditProps.put("LEVEL",1);
			auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
			auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));

			if(!APIUtil.getInstance().checkParameter(agentKey)) {
				auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices"));
				AuditUtil.getInstance().auditEntry(auditProps);
				errMsg.put("message", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices"));
				toRet.put("error", errMsg);
				return toRet;
			}

			Properties agentProps = AgentDetailsUtil.getAgentDetails(agentKey);
			if(agentProps.isEmpty()) {		
				auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.agent.delete.failed"));
				AuditUtil.getInstance().auditEntry(auditProps);
				errMsg.put("message", NmsUtil.GetString("webclient.agent.delete.failed"));
				toRet.put("error", errMsg);
				return toRet;
			}

			agentHostName = (String) agentProps.get("hostName");
			agentType = (int) agentProps.get("type");
			int agentStatus = Integer.parseInt(agentProps.get("status").toString());
			Long devMoid = (Long) agentProps.get("moId");
			String agentMappedDevice = (String) agentProps.get("moIdDeviceName");
			auditProps.put("MOID",""+devMoid);

			if((agentType == 2) || (agentType == 3)) {
				if(agentMappedDevice==null) {
					String errMsgStr = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed") , new Object[]{agentHostName});
					errMsg.put("message",errMsgStr );
					toRet.put("error", errMsg);
					auditProps.put("DESCRIPTION",errMsgStr);
					AgentLogger.printLog(AgentLog.CRITICAL, "[MON-AGENT DELETION::] Agent/Mapped Device "+agentHostName+" deletion failed");
					return toRet;
				}
				boolean isCustomer = (boolean) userProps.get("isCustomer");
				if(isCustomer) {
					agentMappedDevice = UserUtil.getInstance().getValidDeviceNames(APIUtil.getInstance().getUserName(),agentMappedDevice);
					if("".equals(agentMappedDevice)) {
						auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.general.noprivilege"));
						AuditUtil.getInstance().auditEntry(auditProps);
						errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
						toRet.put("error", errMsg);
						return toRet;
					}
				}

				if(agentType == 3) {

					DiscoverySettingsApi.getHandle();
					int errCode = DiscoverySettingsApi.deleteObject(userProps.getProperty("USERID"),agentMappedDevice);
					OpManagerLogger.printLog(AgentLog.CRITICAL,"[MONAGENT-DELETEDEVICE::] Delete Device failed: deviceName: "+agentMappedDevice+" - Error Code: "+errCode);
					// Error code 2 from the device deletion triggers a refresh of the license data
					// stored in the session.
					if(errCode == 2) {
						OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), 1);
					}
					if(agentStatus == 5) {
						successMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent") , new Object[]{agentHostName});
					}else {
						successMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent") , new Object[]{agentHostName});
					}
				}else {
					AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey); 
				}
			}

			// Types 1 and 2 always drop the cached zip password. With status 5 the agent is marked
			// for uninstall, its mapping is set to -5 and it is sent DELETE_DEVICE. With any other
			// status its stored details are deleted directly.
			if((agentType == 2) || (agentType == 1)) {
				ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);
				if(agentStatus == 5) {

					if(agentType == 2) {
						AgentUtil.agentTypeUpdation(agentMappedDevice,agentKey,"",1);
						AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL",agentMappedDevice);
					}else {
						AgentStatusHandler.updateAgentStatus(agentKey,"UNINSTALL",null);
					}
					AgentDetailsUtil.updateAgentMapping(agentKey,-5L);
					AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");
					successMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up") , new Object[]{agentHostName});
				}else {
					AgentDetailsUtil.deleteAgentDetails(agentKey);
					successMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down") , new Object[]{agentHostName});
				}
			}

		}catch(Exception delEx) {
			AgentLogger.printErr(AgentLog.CRITICAL,"Exception Occured on deleting Monitoring Agent/ Mapped Device:: "+agentHostName,delEx);
			isSucceed = false;
		}
		
		// A successful delete of a type 3 agent is not audited here; every other success, and
		// every failure that reaches this point, is audited.
		if(isSucceed) {
			auditProps.put("DESCRIPTION",successMsg);
			toRet.put("message", successMsg);
			AgentLogger.printLog(AgentLog.CRITICAL,"[MON-AGENT DELETION::] "+successMsg);
			if(agentType != 3) { 
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}else {			
			String errMsgStr = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed") , new Object[]{agentHostName});
			errMsg.put("message",errMsgStr);
			toRet.put("error", errMsg);
			auditProps.put("DESCRIPTION",errMsgStr);
			AgentLogger.printLog(AgentLog.CRITICAL, "[MON-AGENT DELETION::] Agent/Mapped Device "+agentHostName+" deletion failed");
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return toRet;
	}
	
	/**
	 * Ignores a null key, a null MOID or a negative MOID. It updates the type and mapping in one
	 * call and, if asked, runs the conversion without repeating those updates. A MOID of 0 passes
	 * this check, but the conversion then returns false because it needs a MOID above 0.
	 */
	public static void postAgentDiscUpdater(String agentKey,Long mappedDevMoid,boolean isConvertionNeeded)
	{
		try
		{
			if((agentKey == null) || mappedDevMoid == null || mappedDevMoid < 0)
			{
				return; 
			}
			AgentDetailsUtil.updateAgentTypeAndMoMapping(agentKey, mappedDevMoid);
			if(isConvertionNeeded)
			{
				AgentUtil.MonAgentConversionUtil(agentKey,mappedDevMoid,false);
			}
		}
		catch(Exception ex)
		{
			AgentLogger.printErr(AgentLog.CRITICAL, "[checkAndAddAgentDetails::] Error Occured while Syncing OPMDevice-Agent Data Properties for deviceMoid:: "+mappedDevMoid.toString(), ex);	
		}
	}
	
	/**
	 * Fills in domain controller properties reported by the agent. It returns early when the data
	 * is empty or carries ErrMsg, or when the agent has no mapped device. The stored object is
	 * checked out and updated only while its version is null or "NA". It is unlocked in finally
	 * whether or not the update worked.
	 */
	public void  queryAndSetPropertiesForDC(String agentKey,Map dcProps) {
		if(dcProps == null || dcProps.isEmpty() || dcProps.containsKey("ErrMsg")) {
			AgentLogger.printLog(AgentLog.CRITICAL, "Unable to Fetch Domain controller properties Using Agent for device-AgentKey: "+agentKey);
			return;
		}
		String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		if(deviceMoName == null) {
			AgentLogger.printLog(AgentLog.CRITICAL, "[queryAndSetPropertiesForDC:-] Unable to get Agent's Mapped DeviceMoName for AgentKey:"+agentKey);
			return;
		}
		DCObject dcObj = null;
		try {
			// A device that is not a DCObject makes this cast throw; the exception is logged and
			// the finally block still runs.
			dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(deviceMoName);
			if(dcObj != null) {
				String versionNumber = dcObj.getVersionNumber();
				if(versionNumber == null || versionNumber.equals("NA")) {
					DCUtil dcUtil = new DCUtil();
					dcUtil.setPropertiesForDC(dcObj,dcProps);
					((TopoAPI) NmsUtil.getAPI("TopoAPI")).updateObject(dcObj);	
				}
			}
		}catch(Exception e) {
			AgentLogger.printErr(AgentLog.DEBUG, "[queryAndSetPropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+deviceMoName, e);
		}finally {
			try {
				if(dcObj!=null) {
					DBServer.topodb.unlock(dcObj);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Only acts on DCObject instances whose version is null or "NA". DCUtil queries and sets the
	 * properties on the given object. The stored copy is then checked out by name, passed to
	 * updateObject and unlocked in finally.
	 */
	public void  queryAndUpdatePropertiesForDC(OpManagerObject opmObj) {
		if(opmObj instanceof DCObject) {
			DCObject dcObj = (DCObject)opmObj;
			String versionNumber = dcObj.getVersionNumber();
			if(versionNumber == null || versionNumber.equals("NA")) {
				DCUtil dcUtil = new DCUtil();
				dcUtil.queryAndSetPropertiesForDC(dcObj);
				try {
					dcObj = (DCObject)DBServer.topodb.checkOutIfAvailable(opmObj.getName());	
					((TopoAPI) NmsUtil.getAPI("TopoAPI")).updateObject(dcObj);
				}catch(Exception e) {
					AgentLogger.printErr(AgentLog.DEBUG, "[queryAndUpdatePropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+opmObj.getName(), e);
				}finally {
					try {
						DBServer.topodb.unlock(dcObj);
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Consumes the request body through getAgentData and returns the AGENTCOMKEY value from the
	 * parsed JSON. Returns null for an empty body, a missing key or a parse failure.
	 */
	public static String getAgentSessionId(HttpServletRequest req) {
		String sessionId = null;
		try{
			String jsonString = AgentUtil.getAgentData(req);
			if(!jsonString.equals("")){
				Map agentStreamData = AgentDetailsUtil.jsonToMap(jsonString);
				if( (agentStreamData != null) && !agentStreamData.isEmpty()){
					sessionId = (String)agentStreamData.get("AGENTCOMKEY");
				}
			}
		}catch(Exception e){
			AgentLogger.printErr(AgentLog.CRITICAL, "Unable to parse the JsonData for Agent: ",e);
		}
		return sessionId;
	}
    
    /**
     * HTTP header names are case-insensitive, so STATUS here is the same header as the status
     * written by flushResponse.
     */
    public static void sendUnAuthorizedErrResponse(HttpServletResponse response){
        response.setHeader("STATUS","failure");
        response.setHeader("errorCode","UnAuthorised User");
    }
    
    /**
     * Creates the device's status polled data only when its key is not found. The new entry uses
     * the SPOLL protocol, port 161, the policy and interval for the device's category and type,
     * the lower-cased device name as its agent, and the device itself as reporting server. The
     * community is set only when it is non-empty.
     */
    public void checkForStatusPoll(OpManagerObject opmObj){
    	try{
    		String devMOName = opmObj.getName();
    		String statPdKey = "stat\t"+devMOName+"\t"+"2.2.1.16";
    		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
    		PolledData statPD = pollAPI.getPolledData(statPdKey);
    		if(statPD == null) {
    			String statusPollOID = "2.2.1.16";
    			Properties moProp = opmObj.getProperties();
    			String stat_policyName = OIDDataUtil.getInstance().getStatusPollingPolicyName((String) moProp.get("category"), (String) moProp.get("type"));
    			int stat_monInterval = OIDDataUtil.getInstance().getStatusPollingInterval((String) moProp.get("category"));
    			PolledData pd = new PolledData();
    			pd.setActive(true);
    			pd.setAgent(devMOName.toLowerCase());
    			pd.setName("stat");
    			pd.setDnsName((String)moProp.get("dnsName")); 
    			pd.setOid(statusPollOID);
    			pd.setPolicyName(stat_policyName);
    			pd.setParentObj(devMOName);
    			pd.setSnmpVersion(moProp.getProperty("version", ""));
    			pd.setUserName(moProp.getProperty("userName", ""));
    			pd.setContextName(moProp.getProperty("contextName", ""));
    			pd.setSnmpTimeout(opmObj.getSnmpTimeout());
    			pd.setSnmpRetries(opmObj.getSnmpRetries());
    			pd.setPeriod(stat_monInterval);
    			pd.setProtocol("SPOLL");
    			String community = (String) moProp.get("community");
    			if(community != null && !community.equals("")){
    				pd.setCommunity(community);
    			}
    			pd.setPort(161);
    			pd.setIsMultiplePolledData(true);
    			pd.setReportingServer(devMOName);
    			pollAPI.addPoll(pd);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns true only when the system property DISABLE_MONITORINGAGENT equals "true", ignoring
     * case. Missing properties, any other value or an exception give false.
     */
    public boolean checkForMonAgentSupported(){
    	try{
    		java.util.Properties systemProps = AgentRequestHandler.getInstance().loadSystemProperties();
    		if(systemProps == null)
    		{
    			return false;
    		}
    		String isMonAgentDisabled = systemProps.getProperty("DISABLE_MONITORINGAGENT");
    		if( (isMonAgentDisabled != null) && isMonAgentDisabled.equalsIgnoreCase("true") )
    		{
    			return true;
    		}
    	}catch(Exception e)
    	{
		e.printStackTrace();	
    	}
		return false;
    }
    
    /**
     * True when at least one AgentObject row has TYPE 3; an empty result or any error gives false.
     */
    public boolean checkForMonAgentType(){
    	try {
    		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));
			Criteria keyCrit= new Criteria(new Column("AgentObject","TYPE"), 3, QueryConstants.EQUAL);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			if(dobj == null || dobj.isEmpty())
			{
				return false;
			}
		}catch(Exception e1){
			e1.printStackTrace();
			return false;
		}
    	return true;
    }
    
    /**
     * Recomputes the time difference and writes it only when it differs from the stored TIMEDIFF.
     * The comparison uses a Long, so a stored Long 10 and a computed "10" count as equal and
     * nothing is written. The computed text is returned either way.
     */
    public String updateAgentServerTimeDiff(String agentKey, String agentTimeStamp) {
		String timeDiff = calculateTimeDiff(agentTimeStamp);
		AgentLogger.printLog(AgentLog.INFO, "SystemTime Sync call :: Agent - " + agentKey + " agentTime :: " + agentTimeStamp);
		if(!Long.valueOf(timeDiff).equals(getAgentProperty(agentKey, "TIMEDIFF"))){
			AgentLogger.printLog(AgentLog.DEBUG, "SystemTime Sync call :: Since there is a diff change, updating in DB for Agent-" + agentKey);
			setAgentProperty(agentKey,"TIMEDIFF",timeDiff);
		}
		return timeDiff;
	}
	
	/**
	 * Applies pocoEncryptString twice, the same way getAgentServerInfo encodes the provisioning
	 * key.
	 */
	public static String pocoDoubleEncryption(String plainString) throws Exception {
		AgentRemInstaller remInstaller = AgentRemInstaller.getInstance();
		String encryptedStr1 = remInstaller.pocoEncryptString(plainString);
		String encryptedStr2 = remInstaller.pocoEncryptString(encryptedStr1);
		return encryptedStr2;
	}
    
    /**
     * Resolves the file's canonical path and accepts it when it starts with any entry in
     * AGENT_WHITELISTED_PATHS. An error while resolving gives false.
     */
    public boolean validateWhitelistedPath(File fileToCheck){
         boolean isWhiteListedPath = false;
        try {
            String pathToCheck = fileToCheck.getCanonicalPath();
            isWhiteListedPath = AgentConstants.AGENT_WHITELISTED_PATHS.stream().anyMatch(pathToCheck::startsWith);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWhiteListedPath;
    }

    /**
     * Records the current time in milliseconds as the last contact time, but only for known
     * agents. getAgentAvailProps compares this value against its 80-second window.
     */
    public static void updateAgentLastComTime(String agentKey){
		if(isAgentDeviceInCache(agentKey)){
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey , String.valueOf(System.currentTimeMillis()));
		}
	}
}
