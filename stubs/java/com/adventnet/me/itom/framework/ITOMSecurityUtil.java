/* Stand-in for the host's security utility: random keys from a secure random source. */
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;

public class ITOMSecurityUtil {

	private static ITOMSecurityUtil securityUtil = null;
	private final SecureRandom random = new SecureRandom();

	public static synchronized ITOMSecurityUtil getInstance() {
		if (securityUtil == null) {
			securityUtil = new ITOMSecurityUtil();
		}
		return securityUtil;
	}

	// 128 random bits as 32 hexadecimal digits
	public String getSecureRandomKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes) {
			key.append(String.format("%02x", b));
		}
		return key.toString();
	}
}
