/* Stand-in for the host's logger helper: server and WMI log lines through the host logging framework. */
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class OpManagerLogger {

	public static LogUser WMI_JNI = LogMgr.getLogUser("WMI_JNI");
	private static LogUser out = LogMgr.getLogUser("OPMANAGER");

	public static void printLog(int logLevel, String message) {
		out.log(message, logLevel);
	}

	public static void printErr(int logLevel, String message, Throwable exception) {
		out.log(message, logLevel);
		if (exception != null) {
			out.logException(exception, logLevel);
		}
	}
}
