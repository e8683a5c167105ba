/* Stand-in for the host's notification server: the push to an agent's websocket session. No agent holds a session
 * with this stand-in, so the message is logged; agents find their requests when they poll. */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

public class NSProvider {

	private static NSProvider provider = null;

	public static synchronized NSProvider getInstance() {
		if (provider == null) {
			provider = new NSProvider();
		}
		return provider;
	}

	public void sendMessage(Properties message) {
		OpManagerLogger.printLog(3, "[NSProvider] notify client " + message.getProperty("clientID") + " : " + message.getProperty("content"));
	}
}
