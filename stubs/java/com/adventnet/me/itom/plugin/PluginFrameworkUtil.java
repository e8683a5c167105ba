/* Stand-in for the host's plug-in framework: the communication keys of components, kept in table CommunicationKey. */
package com.adventnet.me.itom.plugin;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PluginFrameworkUtil {

	private static PluginFrameworkUtil frameworkUtil = null;

	public static synchronized PluginFrameworkUtil getInstance() {
		if (frameworkUtil == null) {
			frameworkUtil = new PluginFrameworkUtil();
		}
		return frameworkUtil;
	}

	// "" when the component has no key yet
	public String getCommunicationKey(String component) {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT COMMKEY FROM CommunicationKey WHERE COMPONENT = ?")) {
			statement.setString(1, component);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getString(1) : "";
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to read the communication key of " + component, e);
			return "";
		}
	}

	public boolean addCommunicationKey(String component) {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("MERGE INTO CommunicationKey (COMPONENT, COMMKEY) KEY (COMPONENT) VALUES (?, ?)")) {
			statement.setString(1, component);
			statement.setString(2, ITOMSecurityUtil.getInstance().getSecureRandomKey());
			return statement.executeUpdate() == 1;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to add the communication key of " + component, e);
			return false;
		}
	}
}
