/* Stand-in for the host logging framework's default logger: writes the lines of its level and below through LogMgr. */
package com.adventnet.management.log;

public class DefaultLogUser implements LogUser {

	private final String logUserName;
	private final int logLevel;

	public DefaultLogUser(String logUserName, int logLevel, Object logWriter) {
		this.logUserName = logUserName == null ? "DEFAULT" : logUserName;
		this.logLevel = logLevel;
	}

	public void log(String message, int level) {
		if (level <= logLevel) {
			LogMgr.write(logUserName, level, message);
		}
	}

	public void logException(Throwable exception, int level) {
		if (level <= logLevel) {
			java.io.StringWriter trace = new java.io.StringWriter();
			exception.printStackTrace(new java.io.PrintWriter(trace));
			LogMgr.write(logUserName, level, trace.toString());
		}
	}
}
