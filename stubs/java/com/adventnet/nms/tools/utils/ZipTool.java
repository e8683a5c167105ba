/* Stand-in for the host's zip tool: writes a zip archive of the files added to it (java.util.zip). */
package com.adventnet.nms.tools.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTool {

	private final ZipOutputStream zip;

	/** Starts the archive zipFileName; only the archive type "zip" is known. */
	public ZipTool(String zipFileName, String archiveType) throws IOException {
		if (!"zip".equalsIgnoreCase(archiveType)) {
			throw new IllegalArgumentException("Unsupported archive type " + archiveType);
		}
		zip = new ZipOutputStream(new FileOutputStream(zipFileName));
	}

	/** Adds the file under the directory entryDir of the archive ("" = the archive's root). */
	public void addFile(String filePath, String entryDir) throws IOException {
		File file = new File(filePath);
		String dir = (entryDir == null) ? "" : entryDir.replace('\\', '/');
		while (dir.startsWith("/")) {
			dir = dir.substring(1);
		}
		if (!dir.isEmpty() && !dir.endsWith("/")) {
			dir = dir + "/";
		}
		ZipEntry entry = new ZipEntry(dir + file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}

	/** Finishes and closes the archive. */
	public void stopZipProcess() throws IOException {
		zip.close();
	}
}
