/* Stand-in for the host's file download helper: streams a file under the base directory to the response. */
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

public class XLUtil {

	public static void saveFile(String filePath, String fileName, HttpServletResponse response, String contentType, String baseDir, String arg6) throws Exception {
		File file = new File(filePath).getCanonicalFile();
		if (!file.getPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator) || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(contentType);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
		response.getOutputStream().flush();
	}
}
