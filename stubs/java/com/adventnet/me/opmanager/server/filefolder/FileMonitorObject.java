/* Stand-in for the host's FileMonitorObject: one file monitor (a row of host table filemonitors). */
package com.adventnet.me.opmanager.server.filefolder;

public class FileMonitorObject {

	private final long fileMonitorID;
	private final String filePath;
	private final int pollInterval;
	private volatile long lastPolledTime = 0L;

	FileMonitorObject(long fileMonitorID, String filePath, int pollInterval) {
		this.fileMonitorID = fileMonitorID;
		this.filePath = filePath;
		this.pollInterval = pollInterval;
	}

	public long getFileMonitorID() {
		return fileMonitorID;
	}

	public String getFilePath() {
		return filePath;
	}

	/** Poll interval in minutes. */
	public int getPollInterval() {
		return pollInterval;
	}

	public void setLastPolledTime(long time) {
		this.lastPolledTime = time;
	}

	long getLastPolledTime() {
		return lastPolledTime;
	}

	public String toString() {
		return "FileMonitorObject[" + fileMonitorID + ", " + filePath + ", " + pollInterval + "]";
	}
}
