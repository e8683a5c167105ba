/* Stand-in for the host's websocket end point: no agent holds a websocket session with this stand-in. */
package com.calvodex.server.websocket;

public class NSEndPoint {

	public static boolean isClientSessionAlive(String clientId) {
		return false;
	}
}
