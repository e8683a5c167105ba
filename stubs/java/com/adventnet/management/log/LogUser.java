/* Stand-in for the host logging framework's logger. */
package com.adventnet.management.log;

public interface LogUser {

	void log(String message, int logLevel);

	void logException(Throwable exception, int logLevel);
}
