/* Stand-in for the host's NTService: one Windows service monitored on a device (a row of host table NTServiceMonitor). */
package com.adventnet.me.opmanager.server.service;

public class NTService {

	private final String serviceName;

	NTService(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String toString() {
		return serviceName;
	}
}
