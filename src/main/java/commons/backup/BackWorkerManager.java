/*
 * Keeps one schedule of automatic backups on a one-thread executor reached through a singleton.
 * work stores the configuration, clears pending tasks, finds the next configured time of day and
 * schedules one BackWorker for it. Each worker runs a backup and then calls work(null) to schedule
 * the next one, so the chain keeps running on the last configuration given.
 */
package commons.backup;

import commons.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackWorkerManager {
	public static final Logger log = LoggerFactory
			.getLogger(BackWorkerManager.class);

	private static BackWorkerManager manager = new BackWorkerManager();

	public static BackWorkerManager getManager() {
		return manager;
	}

	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
			1);

	/**
	 * Written inside synchronized work and read by the worker thread when a backup runs.
	 */
	private BackConf conf = null;

	public synchronized void work(BackConf cf) {
		if (cf != null) {
			conf = cf;
		}
		// a running task calls work(null) when it ends, so the queue is cleared then too: one chain
		if(executor.getQueue().size() > 0){
			for(Runnable r: executor.getQueue()){
				executor.remove(r);
			}
		}
		Date ntime = getNextRunTime();
		// With no valid time, nothing is scheduled; because the queue was just cleared, automatic
		// backups stop.
		if (ntime == null) return;
		long ms = ntime.getTime() - System.currentTimeMillis();
		// A time already past, such as a slow computation, runs at once instead of passing a
		// negative delay.
		if (ms < 0) ms = 0;
		if (log.isDebugEnabled()) log.debug("next backup time -> "+DateUtil.format(ntime, "yyyy-MM-dd HH:mm:ss"));
		executor.schedule(new BackWorker(), ms, TimeUnit.MILLISECONDS);
	}

	private Date getNextRunTime() {
		if(conf == null) return null;
		List<Integer> times = new ArrayList<Integer>();
		if (BackHandler.checkBackTime(conf.getBackTime1())) {
			times.add(new Integer(conf.getBackTime1()));
		}
		if (BackHandler.checkBackTime(conf.getBackTime2())) {
			times.add(new Integer(conf.getBackTime2()));
		}
		if (BackHandler.checkBackTime(conf.getBackTime3())) {
			times.add(new Integer(conf.getBackTime3()));
		}
		if (BackHandler.checkBackTime(conf.getBackTime4())) {
			times.add(new Integer(conf.getBackTime4()));
		}
		if (times.size() < 1) return null;
		Collections.sort(times);

		// HHmm as an integer keeps time order, e.g. 14:05 is 1405. With times 0200 and 1800, at
		// 1405 the result is 1800 today and at 1900 it is 0200 tomorrow. The strict > sends a time
		// equal to the current minute to its next occurrence.
		Integer currTime = new Integer(DateUtil.format(new Date(), "HHmm"));
		for (Integer t : times) {
			if (t > currTime) {
				// %04d puts back the leading zero lost in parsing: 930 becomes "0930".
				String timeStr = DateUtil.format(new Date(), "yyyyMMdd")+String.format("%04d", t);
				return DateUtil.parse(timeStr, "yyyyMMddHHmm");
			}
		}
		// no time left today: first configured time tomorrow
		Integer ti = times.get(0);
		String timeStr = DateUtil.format(DateUtil.addDays(new Date(), 1), "yyyyMMdd")+String.format("%04d", ti);
		return DateUtil.parse(timeStr, "yyyyMMddHHmm");
	}

	private class BackWorker implements Runnable {
		@Override
		public void run() {
			try {
				// Reads conf when the task runs, so a later work(cf) applies here.
				BackHandler.backup(conf);
			} catch (Exception e) {
				log.error("Auto backup error.", e);
			} finally {
				work(null);
			}
		}
	}
}
