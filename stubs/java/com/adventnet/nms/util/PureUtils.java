/* Stand-in for the host's path utility: the server home directory, always ending with a separator. */
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

	public static String rootDir = System.getProperty("server.home", "server-home") + File.separator;
}
