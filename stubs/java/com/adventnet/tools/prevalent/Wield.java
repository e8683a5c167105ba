/* Stand-in for the host's licence framework. It always refuses: no licensed module is present, so callers fall back
 * to their free limits. */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

	private static Wield wield = null;

	public static synchronized Wield getInstance() {
		if (wield == null) {
			wield = new Wield();
		}
		return wield;
	}

	public boolean isModulePresent(String moduleName) {
		return false;
	}

	public Properties getModuleProperties(String moduleName) {
		return null;
	}
}
