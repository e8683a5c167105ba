/* Stand-in for the host's named task schedulers: each is a pool of daemon threads that runs a task at a given time. */
package com.adventnet.management.scheduler;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler {

	private static final Map<String, Scheduler> SCHEDULERS = new ConcurrentHashMap<String, Scheduler>();

	private final ScheduledThreadPoolExecutor executor;
	private final List<Object[]> pending = new ArrayList<Object[]>();
	private boolean started = false;

	private Scheduler(String name, int threadCount) {
		final AtomicInteger threadNo = new AtomicInteger();
		this.executor = new ScheduledThreadPoolExecutor(Math.max(1, threadCount), runnable -> {
			Thread thread = new Thread(runnable, name + "-" + threadNo.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/* A scheduler of that name with that many threads; an existing one of the same name is answered as it is. */
	public static Scheduler createScheduler(String schedulerName, int threadCount) {
		return SCHEDULERS.computeIfAbsent(schedulerName, n -> new Scheduler(n, threadCount));
	}

	public static Scheduler getScheduler(String schedulerName) {
		return schedulerName == null ? null : SCHEDULERS.get(schedulerName);
	}

	/* Thread counts come from the host's scheduler configuration, which the stand-in does not have: -1, not configured. */
	public static int getNoOfThreadsSpecified(String schedulerName) {
		return -1;
	}

	/* Tasks scheduled before start() wait and are scheduled then. */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		for (Object[] task : pending) {
			schedule((Runnable) task[0], (Long) task[1]);
		}
		pending.clear();
	}

	/* Runs the task at timeMillis (now, if that time has passed). */
	public synchronized void scheduleTask(Runnable task, long timeMillis) {
		if (task == null) {
			return;
		}
		if (!started) {
			pending.add(new Object[]{task, Long.valueOf(timeMillis)});
			return;
		}
		schedule(task, timeMillis);
	}

	private void schedule(Runnable task, long timeMillis) {
		long delay = Math.max(0L, timeMillis - System.currentTimeMillis());
		executor.schedule(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				OpManagerLogger.printErr(1, "[Scheduler] Task failed in " + Thread.currentThread().getName(), t);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
}
