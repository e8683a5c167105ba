/* Stand-in for the host's per-device data collection helper: WQL escaping and the Active Directory database path. */
package com.adventnet.me.opmanager.server.util;

public class DataCollectionForDevice {

	private static DataCollectionForDevice dataCollection = null;

	public static synchronized DataCollectionForDevice getInstance() {
		if (dataCollection == null) {
			dataCollection = new DataCollectionForDevice();
		}
		return dataCollection;
	}

	/** Doubles every backslash, as WQL string literals need. */
	public String appendSlash(String value) {
		return (value == null) ? null : value.replace("\\", "\\\\");
	}

	/** No per-device Active Directory settings are kept here: the Windows default location of the AD database. */
	public String getADStoreFilePath(String deviceName) {
		return "C:\\Windows\\NTDS\\ntds.dit";
	}
}
