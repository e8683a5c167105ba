/* Stand-in for the host's per-request user details, held per thread; without a request they are the administrator's. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

	private static final ThreadLocal<Properties> USER_PROPS = ThreadLocal.withInitial(APIThreadLocal::adminProps);

	public static Object get() {
		return USER_PROPS.get();
	}

	public static void set(Properties userProps) {
		if (userProps == null) {
			USER_PROPS.remove();
		} else {
			USER_PROPS.set(userProps);
		}
	}

	private static Properties adminProps() {
		Properties props = new Properties();
		props.put("isUserAuthorized", Boolean.TRUE);
		props.put("isCustomer", Boolean.FALSE);
		props.setProperty("USERNAME", "admin");
		props.setProperty("clientAddress", "127.0.0.1");
		props.setProperty("USERID", "1");
		return props;
	}
}
