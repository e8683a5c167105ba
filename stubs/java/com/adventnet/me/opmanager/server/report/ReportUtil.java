/* Stand-in for the host's report utility: times in the server's default display format. */
package com.adventnet.me.opmanager.server.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportUtil {

	private static ReportUtil util = null;

	public static synchronized ReportUtil getInstance() {
		if (util == null) {
			util = new ReportUtil();
		}
		return util;
	}

	public String formatDefaultTime(long timeMillis) {
		return new SimpleDateFormat("d MMM yyyy, HH:mm:ss").format(new Date(timeMillis));
	}
}
