/*
 * Collects WMI counter values for a batch of PolledData and turns each returned table into values
 * on a CollectedInfo. For each poll, collectDataForWMIImproved reads the cached namespace, class,
 * criteria, expression and instance template, converts the expression to postfix, and derives the
 * column names to query. It then fetches a table model through the fetcher and passes it to
 * storeData. storeData maps row cells to variables and builds instance names, and handleCounter
 * evaluates the postfix expression for each instance. Polls that save absolutes share the static
 * lastValuesTable, so successive samples with the same key and instance are turned into
 * differences.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.calvodex.opmanager.agent.logger.AgentLog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This class handles the data after data collection from Windows device.
 *
 *
 */
public class WMIDataHandler implements Runnable{
	/**
	 * Fetcher that runs the WMI query; the no-argument constructor leaves it null.
	 */
	private WMIDataFetcherInterface df;
	private Vector wmiIVect = null;
	private  HRDetails hrd=null;

	/**
	 * Last values table to store the last values for the poller which is using AbsoluteValue option
	 */
	public static Hashtable lastValuesTable=new Hashtable();

	/**
	 * Shared by every instance for postfix conversion, operator checks in getVariables and
	 * expression evaluation.
	 */
	public static ExpressionEvaluator ee = new ExpressionEvaluator();

	public WMIDataHandler(WMIDataFetcherInterface df,Vector wmiIVect,HRDetails hrd){
		this. df = df;
		this.wmiIVect = wmiIVect;
		this.hrd=hrd;
	}

	public WMIDataHandler(){

	}
	/**
	 * Runs one pass over the poll vector and host details given to the three-argument constructor.
	 */
	public void run(){

		collectDataForWMIImproved(wmiIVect,hrd);
	}

	/**
	 * The poll's oid names the WMIClassCache entry. An exception for one poll is printed and the
	 * loop moves on to the next. A null table model stores nothing for that poll.
	 */
	public void collectDataForWMIImproved(Vector wmiIVect,HRDetails hrd){

		Enumeration pdEnu  = wmiIVect.elements();
		PolledData pd = null;

		while(pdEnu.hasMoreElements()){
			try{
				pd = (PolledData)pdEnu.nextElement();
				String wmiColletorName = pd.getOid();
				String collectMachineName=APIUtil.getInstance().getPollUsing(pd.getAgent(), true);
				WMIClassCache wmiCache =WMIClassCacheHandler.getInstance().getWMIClassCache(wmiColletorName);
				String nameSpace=wmiCache.getNameSpace();
				String className=wmiCache.getClassName();
				String criteria=wmiCache.getCriteria();
				String expression=wmiCache.getExpression();
				String instance=wmiCache.getInstance();

				Vector expressionPostFix = ee.convert_toPostFix(expression);
				// The postfix expression's variable tokens are the WMI column names to request.
				ArrayList variableColumns=getVariables(expressionPostFix);
				ArrayList instanceExpr=null;
				// An instance template such as "$Name" adds Name to the requested columns, so each
				// row carries the value used to name its instance.
				if(instance!=null){
					instanceExpr=getStringExpressionAsArrayList(instance);
					mergeVariablesAlone(variableColumns,instanceExpr);
				}

				Properties dataFetchProps=WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria);
				if(WMIProvider.isWMIDebug()){
					OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Request Sent Time       : "+WMIProvider.getWmiDebugDateFormat().format(Long.valueOf(System.currentTimeMillis()))+" :: From WMIDataHandler", AgentLog.INFO);
				}
				DefaultTableModel wmiOpTableModel=df.getWMIDataAsTableModel(dataFetchProps);
				dataFetchProps=null;
				if(WMIProvider.isWMIDebug()){
					OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Response Received Time  : "+WMIProvider.getWmiDebugDateFormat().format(Long.valueOf(System.currentTimeMillis()))+" :: From WMIDataHandler", AgentLog.INFO);
				}
				if(wmiOpTableModel!=null){
					try{
						storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr);
					}catch(Exception exp){
						exp.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the current time as the collection time.
	 */
	public StoreData storeData(DefaultTableModel wmiOpTableModel, PolledData pd, Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr) throws Exception {
		return storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr, System.currentTimeMillis());
	}

	/**
	 * Passes no result vector, so the CollectedInfo is only returned inside the StoreData.
	 */
	public StoreData storeData(DefaultTableModel wmiOpTableModel, PolledData pd, Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr, long dataCollectionTime) throws Exception {
		return storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr, dataCollectionTime, null);
	}
	
	/**
	 * Column names are copied in table order, so indexOf on this list gives a variable's column
	 * index. Without an instance template, only the first row is evaluated and its value is stored
	 * under instance "-1". With a template, each row becomes its own instance.
	 */
	public StoreData storeData(DefaultTableModel wmiOpTableModel, PolledData pd, Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr, long dataCollectionTime, Vector result) throws Exception {
		ArrayList wmiTableColumns=new ArrayList();
		int totCols=wmiOpTableModel.getColumnCount();
		for(int i=0;i<totCols;i++){
			wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
		}
		CollectedInfo info = new CollectedInfo();
		info.setAgent(pd.getAgent());
		info.setTime(dataCollectionTime);
		if(instanceExpr==null){
			if(wmiOpTableModel.getRowCount()>0){
				HashMap valueHashMap=getVariableValueHashMap(0, variableColumns, wmiOpTableModel, wmiTableColumns);
				handleCounter(expressionPostFix, valueHashMap, "-1", pd, info, dataCollectionTime);
			}
		}else{
			MultiplePolledData mpd=null;
			// A plain PolledData is wrapped in a new MultiplePolledData carrying the same id and
			// properties, so per-instance values can be set on it.
			if(pd instanceof MultiplePolledData){
				mpd=(MultiplePolledData) pd;
			}else{
				mpd=new MultiplePolledData();
				mpd.setId(pd.getId());
				mpd.setProperties(pd.getProperties());
			}
			int totRows=wmiOpTableModel.getRowCount();
			for(int i=0;i<totRows;i++){
				HashMap valueHashMap=getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns);
				// Built separately from valueHashMap, which handleCounter overwrites with
				// constants and differences.
				HashMap stringValueTable=getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns);
				String instance=getVariableReplacedString(instanceExpr,stringValueTable);
				handleCounter(expressionPostFix, valueHashMap, instance, mpd, info, dataCollectionTime);
			}
		}
		if(result != null) {
			result.add(info);
		}
		return new StoreData(info);
	}

	/**
	 * Appends, without the leading '$', each template token that starts with '$'; literal tokens
	 * are ignored. A blank token makes charAt(0) throw StringIndexOutOfBoundsException.
	 */
	public void mergeVariablesAlone(ArrayList src,ArrayList toBeMerged){
		Iterator ite=toBeMerged.iterator();
		while(ite.hasNext()){
			String varTok=ite.next()+"";
			varTok=varTok.trim();
			if(varTok.charAt(0)=='$'){
				src.add(varTok.substring(1,varTok.length()));
			}
		}
	}

	/**
	 * Splits on '+', so "$Name+_+$ID" gives "$Name", "_", "$ID". StringTokenizer drops empty
	 * tokens, so a literal '+' cannot appear in the instance name.
	 */
	public ArrayList getStringExpressionAsArrayList(String strExpr){
		ArrayList exprTokens=new ArrayList();
		StringTokenizer varToks=new StringTokenizer(strExpr,"+");
		while(varToks.hasMoreTokens()){
			String varTok=varToks.nextToken();
			exprTokens.add(varTok);
		}
		return exprTokens;
	}

	/**
	 * Only whole numbers in long range count, so "1.5" returns false.
	 */
	private boolean isNumber (String ele) {

		try {
			Long.parseLong(ele);
		}
		catch (NumberFormatException nfe) {
			return false;
		}

		return true;
	}

	private void updateValueForConstants(PolledData pd, Vector expressionPostFix, HashMap valueHashMap) {
		updateValueForConstants(pd, expressionPostFix, valueHashMap, System.currentTimeMillis());
	}
	
	/**
	 * Adds constants only when the expression uses them. $DELTA_TIME is whole seconds since the
	 * poll's last time value; for example, last 65000 ms and now 125000 ms gives 60. $POLL_PERIOD
	 * is the poll's period.
	 */
	private void updateValueForConstants(PolledData pd, Vector expressionPostFix, HashMap valueHashMap, long dataCollectionTime) {

		int size = expressionPostFix.size();
		for (int i = 0; i < size; i++) {
			String key = (String)expressionPostFix.elementAt(i);
			if (key.equals ("$DELTA_TIME")) {
				long prevtime = pd.getLastTimeValue();
				long currenttime = dataCollectionTime;
				long deltatime = (currenttime - prevtime) / 1000;

				valueHashMap.put("$DELTA_TIME", String.valueOf(deltatime));
			}
			if (key.equals ("$POLL_PERIOD")) {
				int pollperiod = pd.getPeriod();
				valueHashMap.put("$POLL_PERIOD", String.valueOf(pollperiod));
			}
		}
	}

	private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo) throws Exception {
		handleCounter(expressionPostFix, valueHashMap, instance, pd, collinfo, System.currentTimeMillis());
	}

	/**
	 * With saved absolutes, each variable is replaced by its difference from the previous sample
	 * for the same key and instance plus token. For example, a previous value of 1000 and a
	 * current value of 1600 gives 600. A first sample or a missing column sets checkForLastValue,
	 * so the expression is still evaluated but nothing is stored.
	 */
	private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo, long dataCollectionTime) throws Exception {

		updateValueForConstants(pd, expressionPostFix, valueHashMap, dataCollectionTime);

		String key = pd.getKey();

		if (pd.getSaveAbsolutes()) {
			long diffVal = -1;
			boolean checkForLastValue = false;
			Enumeration enu = expressionPostFix.elements();
			while (enu.hasMoreElements()) {
				String token = (String)enu.nextElement();
				// Skips numbers, operators and $ constants, so only column values are differenced.
				if (isNumber (token) || oper(token) || token.startsWith("$")) {
					continue;
				}

				String  val = (String) valueHashMap.get(token);
				if (val == null) {
					checkForLastValue = true;
					continue;
				}
				// Non-integer text throws NumberFormatException, which propagates to the caller of
				// storeData.
				BigInteger currentVal = new BigInteger(val);
				BigInteger lastVal = handleAndUpdateLastVal(key, currentVal, instance+token);

				if (lastVal == null) {
					checkForLastValue = true;
					diffVal = 0;
				}
				else {
					// A counter that went down gives a negative difference; longValue keeps only
					// the low 64 bits of a larger difference.
					diffVal = currentVal.subtract(lastVal).longValue ();
				}

				valueHashMap.put(token, String.valueOf(diffVal));
			}

			Double evalVal = ee.evaluateExpr (expressionPostFix, valueHashMap);

			if (evalVal != null && ! checkForLastValue) {

				// Rounds half up, so 2.5 becomes 3.
				long currentValue = Math.round(evalVal.doubleValue());
				collinfo.setValue (pd,currentValue, instance);
			}
		}
		else {
			// If evaluation fails, including when it returns null, the raw string of the first
			// postfix token's column is stored instead. This lets a text-only expression such as a
			// single column name still report its value.
			try {
				Double evalValue = ee.evaluateExpr (expressionPostFix, valueHashMap);
				 long currentValue = Math.round(evalValue.doubleValue());
				collinfo.setValue (pd,currentValue, instance);

			} catch(Exception e) {
				String strVal=(String)valueHashMap.get(expressionPostFix.get(0));
				collinfo.setValue(pd, strVal, instance );
				e.printStackTrace();
			}
		}
	}

	/**
	 * indexOf matches substrings, so any run of adjacent characters from the set, such as "<>",
	 * and the empty string also count as operators.
	 */
	private boolean bi_oper (String token) {
		final String validOprTokens = "+-*/^%<>|:,";
		if (validOprTokens.indexOf(token) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * this will be applied only for postfix and for function ( min(a,b) )
	 *
	 */
	public boolean spl_oper(String token) {

		if (token.equals("max")) {
			return true;
		}
		if (token.equals("min")) {
			return true;
		}
		return false;
	}

	/**
	 * Used by handleCounter to skip operator tokens; getVariables uses the evaluator's own check
	 * instead.
	 */
	public boolean oper (String token) {

		if (bi_oper (token)) {
			return true;
		}

		if (spl_oper(token)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the previous value for this instance, or null on the first sample, and records val
	 * in its place. The inner table is put back on every call, so a new key is registered the
	 * first time it is seen.
	 */
	private BigInteger handleAndUpdateLastVal(String key, BigInteger val, String instance) {

		Hashtable lastValuesByInstance = null;
		lastValuesByInstance = (Hashtable) lastValuesTable.get(key);

		if (lastValuesByInstance == null)  {
			lastValuesByInstance = new Hashtable();
		}

		BigInteger lastVal = (BigInteger) lastValuesByInstance.get(instance);

		lastValuesByInstance.put(instance, val);
		lastValuesTable.put(key, lastValuesByInstance);

		return lastVal;
	}

	/**
	 * Variables with no matching column are left out of the map, which makes a saved-absolute poll
	 * skip storing. Cells are cast to String.
	 */
	private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel,ArrayList wmiTableColumns){
		HashMap variableValueMap=new HashMap();
		Iterator ite=variableColumns.iterator();
		while(ite.hasNext()){
			String variable=ite.next()+"";
			int variableColumnPosition=wmiTableColumns.indexOf(variable);
			if(variableColumnPosition!=-1){
				String wmiValue=(String)wmiOpTableModel.getValueAt(rowNo, variableColumnPosition);
				variableValueMap.put(variable,wmiValue);
			}
		}
		return variableValueMap;
	}

	/**
	 * Joins template tokens, replacing each "$var" with its row value; for example,
	 * "$Name","_","$ID" with C: and 3 gives "C:_3". A missing variable becomes "null", and literal
	 * tokens keep their spaces.
	 */
	private String getVariableReplacedString(ArrayList instanceExpr,HashMap stringValueTable){
		String variableReplacedString="";
		Iterator ite=instanceExpr.iterator();
		while(ite.hasNext()){
			String varTok=ite.next()+"";
			if(varTok.trim().charAt(0)=='$'){
				String exactVariable=varTok.trim().substring(1);
				varTok=stringValueTable.get(exactVariable)+"";
			}
			variableReplacedString+=varTok;
		}
		return variableReplacedString;
	}

	/**
	 * Keeps tokens that are not numbers, operators or $ constants, in postfix order and with
	 * duplicates.
	 */
	public ArrayList getVariables(Vector postFixVect){
		ArrayList variables=new ArrayList();
		Enumeration enu=postFixVect.elements();
		while(enu.hasMoreElements()){
			String ele=(String)enu.nextElement();
			if(!isNumber(ele)&& !ee.oper(ele) && !ele.startsWith("$")){
				variables.add(ele);
			}
		}
		return variables;
	}
}
