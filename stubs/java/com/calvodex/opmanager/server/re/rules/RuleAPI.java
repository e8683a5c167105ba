/* Stand-in for the host's rule API: the discovery rule sets. */
package com.calvodex.opmanager.server.re.rules;

import java.util.ArrayList;
import java.util.List;

public class RuleAPI {

	/* No discovery rules are configured in the stand-in host: an empty list. */
	public static List<Object> getDiscoveryRuleSetsList() {
		return new ArrayList<Object>();
	}
}
