/* Stand-in for the host's thread class: a plain named daemon thread. */
package com.adventnet.me.itom.framework.concurrent;

public class ITOMThread extends Thread {

	public ITOMThread(Runnable target, String threadName) {
		super(target, threadName);
		setDaemon(true);
	}

	public ITOMThread(String threadName) {
		super(threadName);
		setDaemon(true);
	}
}
