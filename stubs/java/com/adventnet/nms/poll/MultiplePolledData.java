/* Stand-in for the host's MultiplePolledData: a PolledData whose poll yields one value per instance
 * (rows of PolledData with ISMULTIPLEPOLLEDDATA 'true' load as this class). */
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData {

	public MultiplePolledData() {
		setIsMultiplePolledData(true);
	}

	/** Copies the collection statistics (time of the last stored collection) of the given poll. */
	public void setMonitorStatistics(PolledData pd) {
		if (pd != null) {
			setLastTimeValue(pd.getLastTimeValue());
		}
	}
}
