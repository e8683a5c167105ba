/* Stand-in for the host's poll manager: only its flag telling whether the WMI poller stores data itself. */
package com.adventnet.nms.poll;

public class PollMgr {

	/** No host WMI poller runs here: collected data is stored through new StoreData(info). */
	public static boolean isWMIPoll = false;
}
