/* Stand-in for the host's device lookup by MOID: the name from ManagedObject, the object from the topology API. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;

public class OpManagerDBUtil {

	private static OpManagerDBUtil opmDBUtil = null;

	public static synchronized OpManagerDBUtil getInstance() {
		if (opmDBUtil == null) {
			opmDBUtil = new OpManagerDBUtil();
		}
		return opmDBUtil;
	}

	/* The device with that MOID, or null when there is none. */
	public OpManagerObject getOpmObj(Long moId) {
		String name = MODBUtil.getInstance().getMONameForId(moId);
		if (name == null) {
			return null;
		}
		return (OpManagerObject) TopoAPI.getInstance().getByName(name);
	}
}
