/* Stand-in for the host logging framework: every logger writes to <home>/logs/serverout.txt (to the console before the
 * server home exists), lines up to level 3 (info). */
package com.adventnet.management.log;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogMgr {

	private static final Map<String, LogUser> logUsers = new ConcurrentHashMap<String, LogUser>();
	private static PrintWriter writer = null;

	public static LogUser getLogUser(String logUserName) {
		return logUsers.computeIfAbsent(logUserName, name -> new DefaultLogUser(name, 3, null));
	}

	static synchronized void write(String logUserName, int level, String message) {
		String line = "[" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(new Date()) + "]|[" + logUserName + "]|[" + level + "]|[" + Thread.currentThread().getName() + "]|: " + message;
		File logDir = new File(PureUtils.rootDir + "logs");
		if (writer == null && new File(PureUtils.rootDir).isDirectory()) {
			try {
				logDir.mkdirs();
				writer = new PrintWriter(new FileWriter(new File(logDir, "serverout.txt"), true), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (writer != null) {
			writer.println(line);
		} else {
			System.out.println(line);
		}
	}
}
