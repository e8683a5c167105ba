/* Stand-in for the host's text utility: replaces every match of a pattern with a literal text. */
package com.adventnet.me.opmanager.server.util;

import java.util.regex.Matcher;

public class OpmDataUtil {

	private static OpmDataUtil util = null;

	public static synchronized OpmDataUtil getInstance() {
		if (util == null) {
			util = new OpmDataUtil();
		}
		return util;
	}

	public String findAndReplaceAll(String text, String regex, String replacement) {
		return text == null ? null : text.replaceAll(regex, Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}
}
