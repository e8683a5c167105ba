/* Stand-in for the host's device cache: no cache is kept, each device is read through the topology API. */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;

public class DeviceCacheHandler {

	private static DeviceCacheHandler cacheHandler = null;

	public static synchronized DeviceCacheHandler getInstance() {
		if (cacheHandler == null) {
			cacheHandler = new DeviceCacheHandler();
		}
		return cacheHandler;
	}

	/* The device of that name, or null when there is none. */
	public OpManagerObject getDevice(String deviceName) {
		return (OpManagerObject) TopoAPI.getInstance().getByName(deviceName);
	}
}
