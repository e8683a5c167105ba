/* Stand-in for the host's event: what happened to which entity of which source, with severity and text. */
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class Event {

	String source;
	String entity;
	String category;
	String text;
	int severity;
	long time;
	Properties properties = new Properties();

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
