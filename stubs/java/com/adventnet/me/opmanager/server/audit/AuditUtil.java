/* Stand-in for the host's audit trail: each entry is a row of table AuditEntry. */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.util.Properties;

public class AuditUtil {

	private static AuditUtil auditUtil = null;

	public static synchronized AuditUtil getInstance() {
		if (auditUtil == null) {
			auditUtil = new AuditUtil();
		}
		return auditUtil;
	}

	public void auditEntry(Properties auditProps) {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO AuditEntry (TTIME, OPERATIONID, USERNAME, CLIENTADDRESS, AUDITLEVEL, DESCRIPTION, MOID) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			statement.setObject(1, auditProps.get("TIME"));
			statement.setString(2, (String) auditProps.get("OPERATIONID"));
			statement.setString(3, (String) auditProps.get("USERNAME"));
			statement.setString(4, (String) auditProps.get("CLIENTADDRESS"));
			statement.setObject(5, auditProps.get("LEVEL"));
			statement.setString(6, (String) auditProps.get("DESCRIPTION"));
			statement.setString(7, (String) auditProps.get("MOID"));
			statement.executeUpdate();
			OpManagerLogger.printLog(3, "Audit: " + auditProps.get("DESCRIPTION"));
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to write the audit entry " + auditProps, e);
		}
	}
}
