/*
 * Integer log levels for the AgentLogger print methods, ordered from NONE (0) through DEBUG (4).
 */
package com.calvodex.opmanager.agent.logger;

 public class AgentLog {
	public static final int NONE  	 = 0;
	public static final int CRITICAL = 1;
	public static final int MAJOR 	 = 2;
	public static final int INFO     = 3;
	public static final int DEBUG    = 4;
}
