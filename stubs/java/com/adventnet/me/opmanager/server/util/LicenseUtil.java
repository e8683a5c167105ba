/* Stand-in for the host's licence helper for add-ons (Exchange, Active Directory, MSSQL monitoring). The licence
 * framework stand-in refuses every module: no add-on is enabled. */
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {

	private static LicenseUtil util = null;

	public static synchronized LicenseUtil getInstance() {
		if (util == null) {
			util = new LicenseUtil();
		}
		return util;
	}

	/** Always false: no licence is present. */
	public boolean isAddonEnabled(String addonName) {
		return false;
	}
}
