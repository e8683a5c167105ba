/* Stand-in for the host's general utilities: directory removal and the licence flag kept in the web session. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;

import javax.servlet.http.HttpSession;

public class OpManagerUtil {

	private static OpManagerUtil opmUtil = null;

	public static synchronized OpManagerUtil getInstance() {
		if (opmUtil == null) {
			opmUtil = new OpManagerUtil();
		}
		return opmUtil;
	}

	/* Deletes the file or directory and everything under it. */
	public void deleteDirectory(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		deleteRecursively(file);
		if (file.exists()) {
			OpManagerLogger.printLog(1, "[OpManagerUtil] Unable to delete " + path);
		}
	}

	private void deleteRecursively(File file) {
		File[] children = file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/* Sets the licence attribute the web client reads from the session. */
	public void setOPMLicenseInSession(HttpSession session, int value) {
		if (session != null) {
			session.setAttribute("OPMLicense", Integer.valueOf(value));
		}
	}
}
