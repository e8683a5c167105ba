/* Stand-in for the host's probe-to-central notifier. It is only called on an MSP probe, which this server is not:
 * plain, nothing to forward. */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

public class MonitorNotifier {

	public static void sendUpdateQuery(UpdateQuery query, int arg2, int arg3) {
	}

	public static void sendDeleteCriteria(Criteria criteria, int arg2, int arg3) {
	}

	public static void sendFileFolderAlarm(Long monitorId, Long deviceId, int arg3) {
	}
}
