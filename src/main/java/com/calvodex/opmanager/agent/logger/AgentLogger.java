/*
 * Writes agent log messages to two LogUser channels, one for normal output and one for errors.
 * Each channel is looked up by name from LogMgr once, when the class loads, and replaced by an
 * INFO-level DefaultLogUser if the lookup returns null. Callers pass a level from AgentLog and any
 * object, whose toString() becomes the text.
 */
package com.calvodex.opmanager.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class AgentLogger{
	public static LogUser agentOutLogger 	= null;
	public static LogUser agentErrLogger 	= null;
	static{
		agentOutLogger 	= LogMgr.getLogUser("AGENTOUT");
		if( agentOutLogger == null )
			agentOutLogger = new DefaultLogUser( null ,AgentLog.INFO, null);
		
		agentErrLogger 	= LogMgr.getLogUser("AGENTERROR");
		if( agentErrLogger == null )
			agentErrLogger = new DefaultLogUser( null ,AgentLog.INFO, null);
	}
	
	public static void printLog(int logLevel,Object message ){
		agentOutLogger.log(message.toString(),logLevel);
	}
	public static void printErr(int logLevel,Object message ){
		agentErrLogger.log(message.toString(),logLevel);
	}
	/**
	 * The message is logged first; the throwable is logged at the same level only when one is
	 * given.
	 */
	public static void printErr(int logLevel,Object message, Throwable exception){
		agentErrLogger.log(message.toString(),logLevel);
		if( exception != null )
		agentErrLogger.logException(exception,logLevel);
	}
}
