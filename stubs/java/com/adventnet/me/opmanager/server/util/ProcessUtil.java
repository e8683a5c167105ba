/* Stand-in for the host's process helper: the top CPU / memory consuming processes of a device from the process rows
 * an agent collected. Each row is a Vector of the row's values ordered by WMI property name; the process name is the
 * row's last non-numeric value and its figure the row's last numeric value (Name after CommandLine and ExecutablePath;
 * PercentProcessorTime after IDProcess, WorkingSetSize after Handle and ProcessId). Figures of processes of the same
 * name are added up. */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProcessUtil {

	private static ProcessUtil util = null;

	public static synchronized ProcessUtil getInstance() {
		if (util == null) {
			util = new ProcessUtil();
		}
		return util;
	}

	/** Top processes by CPU: process name -> percent of all processors, highest first. The second query's rows
	 * (keyData) are not needed for this figure. */
	public Map getCounterTypeMap(Vector cpuData, Vector keyData, int topProcessCount, int cpuCount) {
		Map<String, Double> perProcess = figures(cpuData);
		perProcess.remove("_Total");
		perProcess.remove("Idle");
		Map<String, Double> top = new LinkedHashMap<>();
		for (Map.Entry<String, Double> entry : top(perProcess, topProcessCount)) {
			top.put(entry.getKey(), entry.getValue() / Math.max(cpuCount, 1));
		}
		return top;
	}

	/** "name=value%,name=value%" of the map, in its order. */
	public String getStringFromMap(Map counterTypeMap) {
		StringBuilder text = new StringBuilder();
		if (counterTypeMap != null) {
			for (Object key : counterTypeMap.keySet()) {
				Object value = counterTypeMap.get(key);
				text.append(text.length() == 0 ? "" : ",").append(key).append('=').append((value instanceof Number) ? round(((Number) value).doubleValue()) : value).append('%');
			}
		}
		return text.toString();
	}

	/** Top processes by memory: "name=MB MB (percent of RAM%),..." highest first. */
	public String processTop3ProcessMemForAgent(Vector procData, String ramSizeMB, String deviceName, int topProcessCount) {
		double ram = 0;
		try {
			ram = (ramSizeMB == null) ? 0 : Double.parseDouble(ramSizeMB.trim());
		} catch (NumberFormatException e) {
			ram = 0;
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Double> entry : top(figures(procData), topProcessCount)) {
			double megaBytes = entry.getValue() / (1024 * 1024);
			text.append(text.length() == 0 ? "" : ",").append(entry.getKey()).append('=').append(round(megaBytes)).append(" MB");
			if (ram > 0) {
				text.append(" (").append(round(megaBytes * 100 / ram)).append("%)");
			}
		}
		return text.toString();
	}

	private static Map<String, Double> figures(Vector rows) {
		Map<String, Double> perProcess = new LinkedHashMap<>();
		if (rows == null) {
			return perProcess;
		}
		for (Object row : rows) {
			if (!(row instanceof List)) {
				continue;
			}
			String name = null;
			Double figure = null;
			for (Object value : (List) row) {
				if (value == null || value.toString().trim().isEmpty()) {
					continue;
				}
				try {
					figure = Double.valueOf(value.toString().trim());
				} catch (NumberFormatException e) {
					name = value.toString();
				}
			}
			if (name != null && figure != null) {
				perProcess.merge(name, figure, Double::sum);
			}
		}
		return perProcess;
	}

	private static List<Map.Entry<String, Double>> top(Map<String, Double> perProcess, int count) {
		List<Map.Entry<String, Double>> entries = new ArrayList<>(perProcess.entrySet());
		entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
		return entries.subList(0, Math.min(Math.max(count, 0), entries.size()));
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
