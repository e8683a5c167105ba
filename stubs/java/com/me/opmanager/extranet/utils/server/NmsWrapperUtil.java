/* Stand-in for the host's API lookup wrapper: the same APIs as NmsUtil.getAPI. */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.NmsUtil;

public class NmsWrapperUtil {

	public static Object getAPI(String apiName) {
		return NmsUtil.getAPI(apiName);
	}
}
