/* Stand-in for the host's WMI class cache entry: how one WMI monitor (collect-data name) is queried and computed,
 * read from the host tables WMIPolledData and WMIClass. */
package com.adventnet.me.opmanager.server.hostresource;

public class WMIClassCache {

	private final String nameSpace;
	private final String className;
	private final String expression;
	private final String criteria;
	private final String instance;

	WMIClassCache(String nameSpace, String className, String expression, String criteria, String instance) {
		this.nameSpace = nameSpace;
		this.className = className;
		this.expression = expression;
		this.criteria = criteria;
		this.instance = instance;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getClassName() {
		return className;
	}

	public String getExpression() {
		return expression;
	}

	public String getCriteria() {
		return criteria;
	}

	/** The instance expression (e.g. "$Name"), null for single-instance monitors. */
	public String getInstance() {
		return instance;
	}
}
