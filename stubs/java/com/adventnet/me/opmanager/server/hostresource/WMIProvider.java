/* Stand-in for the host's WMI poller settings: its debug switch (off) and the date format of its debug lines. */
package com.adventnet.me.opmanager.server.hostresource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class WMIProvider {

	public static boolean isWMIDebug() {
		return false;
	}

	public static DateFormat getWmiDebugDateFormat() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	}
}
