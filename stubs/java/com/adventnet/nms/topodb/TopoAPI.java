/* Stand-in for the host's topology API: reads and writes devices in the topology tables of the host database
   (ManagedObject, TopoObject, OpManagerObject, Node; one row in each per device, keyed by NAME). */
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TopoAPI {

	private static TopoAPI topoAPI = null;

	private static final String SELECT_DEVICE = "SELECT ManagedObject.MOID, ManagedObject.NAME, ManagedObject.DISPLAYNAME, ManagedObject.TYPE, "
			+ "ManagedObject.STATUS, ManagedObject.CLASSNAME, TopoObject.IPADDRESS, OpManagerObject.AGENTTYPE, OpManagerObject.CATEGORY, "
			+ "OpManagerObject.STATE, OpManagerObject.VIRTUALTYPE, OpManagerObject.VERSIONNUMBER, Node.DNSNAME FROM ManagedObject "
			+ "LEFT JOIN TopoObject ON TopoObject.NAME = ManagedObject.NAME LEFT JOIN OpManagerObject ON OpManagerObject.NAME = ManagedObject.NAME "
			+ "LEFT JOIN Node ON Node.NAME = ManagedObject.NAME WHERE ManagedObject.NAME = ?";

	public static synchronized TopoAPI getInstance() {
		if (topoAPI == null) {
			topoAPI = new TopoAPI();
		}
		return topoAPI;
	}

	/* A fresh object loaded from the tables on every call (no cache), or null when no such device exists. */
	public ManagedObject getByName(String name) {
		if (name == null) {
			return null;
		}
		try {
			Connection con = ConnectionPool.getInstance().getConnection();
			try (PreparedStatement ps = con.prepareStatement(SELECT_DEVICE)) {
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						return null;
					}
					OpManagerObject obj;
					if ("DCObject".equals(rs.getString("CLASSNAME"))) {
						DCObject dc = new DCObject();
						dc.setVersionNumber(rs.getString("VERSIONNUMBER"));
						obj = dc;
					} else {
						obj = new OpManagerObject();
					}
					long moId = rs.getLong("MOID");
					obj.setMoID(rs.wasNull() ? null : Long.valueOf(moId));
					obj.setName(rs.getString("NAME"));
					obj.setDisplayName(rs.getString("DISPLAYNAME"));
					obj.setType(rs.getString("TYPE"));
					int status = rs.getInt("STATUS");
					if (!rs.wasNull()) {
						obj.setStatus(status);
					}
					obj.setIpAddress(rs.getString("IPADDRESS"));
					obj.setAgentType(rs.getString("AGENTTYPE"));
					obj.setCategory(rs.getString("CATEGORY"));
					int state = rs.getInt("STATE");
					if (!rs.wasNull()) {
						obj.setState(state);
					}
					obj.setVirtualType(rs.getString("VIRTUALTYPE"));
					obj.setDnsName(rs.getString("DNSNAME"));
					return obj;
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[TopoAPI] Unable to read device " + name + " from the topology tables", e);
			return null;
		}
	}

	public void updateObject(ManagedObject object) {
		updateObject(object, true, false);
	}

	/* Writes the object's fields back to the topology tables (the two flags are the host's notify options; nothing listens here). */
	public void updateObject(ManagedObject object, boolean notify, boolean isLocal) {
		if (object == null || object.getName() == null) {
			return;
		}
		String name = object.getName();
		try {
			Connection con = ConnectionPool.getInstance().getConnection();
			try (PreparedStatement ps = con.prepareStatement("UPDATE ManagedObject SET DISPLAYNAME = ?, STATUS = ? WHERE NAME = ?")) {
				ps.setString(1, object.getDisplayName());
				ps.setInt(2, object.getStatus());
				ps.setString(3, name);
				ps.executeUpdate();
			}
			if (object instanceof OpManagerObject) {
				OpManagerObject opm = (OpManagerObject) object;
				try (PreparedStatement ps = con.prepareStatement("UPDATE ManagedObject SET TYPE = ? WHERE NAME = ?")) {
					ps.setString(1, opm.getType());
					ps.setString(2, name);
					ps.executeUpdate();
				}
				try (PreparedStatement ps = con.prepareStatement("MERGE INTO OpManagerObject (NAME, AGENTTYPE, CATEGORY, STATE, VIRTUALTYPE) KEY (NAME) VALUES (?, ?, ?, ?, ?)")) {
					ps.setString(1, name);
					ps.setString(2, opm.getAgentType());
					ps.setString(3, opm.getCategory());
					ps.setInt(4, opm.getState());
					ps.setString(5, opm.getVirtualType());
					ps.executeUpdate();
				}
				if (opm instanceof DCObject) {
					try (PreparedStatement ps = con.prepareStatement("UPDATE OpManagerObject SET VERSIONNUMBER = ? WHERE NAME = ?")) {
						ps.setString(1, ((DCObject) opm).getVersionNumber());
						ps.setString(2, name);
						ps.executeUpdate();
					}
				}
				try (PreparedStatement ps = con.prepareStatement("MERGE INTO TopoObject (NAME, IPADDRESS) KEY (NAME) VALUES (?, ?)")) {
					ps.setString(1, name);
					ps.setString(2, opm.getIpAddress());
					ps.executeUpdate();
				}
				try (PreparedStatement ps = con.prepareStatement("MERGE INTO Node (NAME, DNSNAME) KEY (NAME) VALUES (?, ?)")) {
					ps.setString(1, name);
					ps.setString(2, opm.getDnsName());
					ps.executeUpdate();
				}
			}
			OpManagerLogger.printLog(4, "[TopoAPI] Updated device " + name + " in the topology tables");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "[TopoAPI] Unable to update device " + name + " in the topology tables", e);
		}
	}

	/* The host locks the object for update here; the stand-in does no locking and hands out a fresh copy. */
	public ManagedObject checkOutIfAvailable(String name) {
		return getByName(name);
	}

	/* No lock is held (see checkOutIfAvailable), so there is nothing to release. */
	public void unlock(ManagedObject object) {
	}
}
