/* Stand-in for the host's CollectedInfo: the result of one collection, per PolledData key the instances and values
 * collected (parallel Vectors) or an error message, with the agent and the collection and store times. */
package com.adventnet.nms.poll;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class CollectedInfo {

	private String agent = null;
	private long time = 0L;
	private long storeTime = 0L;
	private final Map<String, PolledData> polledData = new LinkedHashMap<>();
	private final Map<String, Vector> instances = new LinkedHashMap<>();
	private final Map<String, Vector> values = new LinkedHashMap<>();
	private final Map<String, String> errorMessages = new LinkedHashMap<>();

	public CollectedInfo() {
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	String getAgent() {
		return agent;
	}

	/** Time (millis) the data was collected. */
	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setStoreTime(long time) {
		this.storeTime = time;
	}

	public void setValue(PolledData pd, long value, String instance) {
		add(pd, Long.valueOf(value), instance);
	}

	public void setValue(PolledData pd, double value, String instance) {
		add(pd, Double.valueOf(value), instance);
	}

	public void setValue(PolledData pd, String value, String instance) {
		add(pd, value, instance);
	}

	public synchronized void setErrorMessage(PolledData pd, String errorMessage) {
		polledData.put(pd.getKey(), pd);
		errorMessages.put(pd.getKey(), errorMessage);
	}

	/** Instances collected for the PolledData key (parallel to getValue), or null when none. */
	public synchronized Vector getInstances(String pdKey) {
		return instances.get(pdKey);
	}

	/** Values collected for the PolledData key (parallel to getInstances), or null when none. */
	public synchronized Vector getValue(String pdKey) {
		return values.get(pdKey);
	}

	/** PolledData of a key this info holds values or an error for. */
	public synchronized PolledData getPolledData(String pdKey) {
		return polledData.get(pdKey);
	}

	/** Error message per PolledData key. */
	public synchronized Map<String, String> getErrorMessages() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(errorMessages));
	}

	synchronized Vector<String> getValueKeys() {
		return new Vector<>(values.keySet());
	}

	private synchronized void add(PolledData pd, Object value, String instance) {
		String key = pd.getKey();
		polledData.put(key, pd);
		instances.computeIfAbsent(key, k -> new Vector()).add(instance);
		values.computeIfAbsent(key, k -> new Vector()).add(value);
	}

	public synchronized String toString() {
		return "CollectedInfo[agent=" + agent + ", time=" + time + ", storeTime=" + storeTime + ", instances=" + instances + ", values=" + values + ", errors=" + errorMessages + "]";
	}
}
