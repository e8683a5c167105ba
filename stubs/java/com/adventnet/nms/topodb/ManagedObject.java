/* Stand-in for the host's topology object: one device as held in the ManagedObject table (name, display name, type, status). */
package com.adventnet.nms.topodb;

import com.adventnet.start.opm.HostStartup;

public class ManagedObject {

	private String name;
	private String displayName;
	private int status = 5;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/* The host polls the device here and updates its status; no device is reachable from the stand-in,
	   so the request is recorded in HostActivity and the status is left as it is. */
	public void pollStatus() {
		HostStartup.recordActivity("ManagedObject", "pollStatus", name, "status left at " + status);
	}
}
