/* Stand-in for the host's file whitelist: the recorded SHA-256 checksums of shipped files, table FileChecksum. */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WhitelistHandler {

	private static WhitelistHandler handler = null;

	public static synchronized WhitelistHandler getInstance() {
		if (handler == null) {
			handler = new WhitelistHandler();
		}
		return handler;
	}

	// "" when no checksum is recorded for the file
	public String getFileChecksumFromDB(String relativeDir, String fileName) throws Exception {
		try (PreparedStatement statement = ConnectionPool.getInstance().getPreparedStatement("SELECT CHECKSUM FROM FileChecksum WHERE DIRECTORY = ? AND FILENAME = ?")) {
			statement.setString(1, relativeDir);
			statement.setString(2, fileName);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getString(1) : "";
			}
		}
	}
}
