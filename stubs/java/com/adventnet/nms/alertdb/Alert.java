/* Stand-in for the host's alarm of one entity. */
package com.adventnet.nms.alertdb;

public class Alert {

	final String entity;

	Alert(String entity) {
		this.entity = entity;
	}
}
