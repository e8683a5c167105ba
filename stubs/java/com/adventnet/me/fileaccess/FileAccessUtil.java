/* Stand-in for the host's file access provider: the local file system. */
package com.adventnet.me.fileaccess;

import java.io.File;

public class FileAccessUtil {

	public static FileAccessAPI getFileAccessAPI() {
		return new FileAccessAPI() {
			public boolean isFileExists(String path) {
				return new File(path).exists();
			}

			public boolean deleteFile(String path) {
				return new File(path).delete();
			}
		};
	}
}
