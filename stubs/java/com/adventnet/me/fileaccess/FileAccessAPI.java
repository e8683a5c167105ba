/* Stand-in for the host's file access API. */
package com.adventnet.me.fileaccess;

public interface FileAccessAPI {

	boolean isFileExists(String path);

	boolean deleteFile(String path);
}
