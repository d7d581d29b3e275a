package com.yy.mobile.perf.collect.controllers;

import android.os.SystemClock;

import com.yy.mobile.perf.collect.ConfigDef;
import com.yy.mobile.perf.collect.Utils;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Measures the share of all cores' time that the process used, from utime + stime of
 * /proc/<pid>/stat, between start and end, or over one second on watch.
 */
class CpuController extends AbstractPerfController {

	private static final String TAG = "CpuController";

	public CpuController(ICollectListener monitorListener) {
		super(ConfigDef.PerfDef.CPU, monitorListener);
	}

	@Override
	public AbstractMonitorTask createMonitorTask(String bussiness,
			HashMap<String, String> perfMonitorConfig) {
		return new CpuMonitorTask(bussiness, perfMonitorConfig);
	}

	private static class CpuMonitorTask extends AbstractMonitorTask {

		private static class CpuInfo {
			long cpuTicks;
			long timeMillis;
		}

		/**
		 * /proc/<pid>/stat counts CPU time in clock ticks of 1/100 s.
		 */
		private final static int MILLIS_PER_TICK = 10;
		private final static int WATCH_TIME_GAP = 1000;

		private volatile CpuInfo mStartCpuInfo;

		public CpuMonitorTask(String bussiness,
				HashMap<String, String> perfMonitorConfig) {
			super(bussiness, perfMonitorConfig);
		}

		/**
		 * Shared by start and watch. It runs on the task's one queue, so an end sample queued
		 * later finds the start sample already taken.
		 */
		private PerfTaskExecutor.RunnableEx mTakeStartCpuInfo = new PerfTaskExecutor.RunnableEx() {
			@Override
			public void run() {
				mStartCpuInfo = getCpuInfo();
			}
		};

		@Override
		public void start() {
			// A restart clears an earlier cancle.
			mCancled = false;
			getQueueTaskExecutor().execute(mTakeStartCpuInfo, 0);
		}

		@Override
		public void end() {
			// A cancelled task queues nothing. The check is repeated inside the runnable, because
			// cancle can arrive while it waits.
			if (mCancled) {
				return;
			}
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					if (mCancled) {
						return;
					}
					// mStartCpuInfo stays null if the start sample failed, and the listener then
					// gets null.
					HashMap<String, String> map = getUsage(mStartCpuInfo, getCpuInfo());
					if (mListener != null && !mCancled) {
						mListener.onTaskEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
				}
			}, 0);
		}

		/**
		 * Takes a sample now and reports the use over the next WATCH_TIME_GAP ms.
		 */
		@Override
		public void watch() {
			getQueueTaskExecutor().execute(mTakeStartCpuInfo, 0);
			// Delayed by WATCH_TIME_GAP after the start sample, which is the span the usage
			// covers.
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					HashMap<String, String> map = getUsage(mStartCpuInfo, getCpuInfo());
					if (mWatchListener != null) {
						mWatchListener.onWatchEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
				}
			}, WATCH_TIME_GAP);
		}

		/**
		 * Returns null when a sample is missing or no time has passed; otherwise the whole percent
		 * of all cores' time used, e.g. 50 ticks (500 ms) in 1000 ms on 2 cores gives 25.
		 */
		private static HashMap<String, String> getUsage(CpuInfo start, CpuInfo end) {
			// The <= test also keeps allMillis, the divisor below, from being zero.
			if (start == null || end == null || end.timeMillis <= start.timeMillis) {
				return null;
			}
			// For example, 1200 then 1250 ticks give 50 * 10 = 500 ms.
			long cpuMillis = (end.cpuTicks - start.cpuTicks) * MILLIS_PER_TICK;
			long allMillis = (end.timeMillis - start.timeMillis) * Runtime.getRuntime().availableProcessors();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(ResultDef.CpuInfoDef.USE_RATE_PERCENT,
					String.valueOf(cpuMillis * 100 / allMillis));
			return map;
		}

		/**
		 * Returns null when /proc/<pid>/stat can't be read or parsed.
		 */
		private static CpuInfo getCpuInfo() {
			String stat = Utils.readFirstLine(new File("/proc/" + PerfTaskExecutor.getPid() + "/stat"));
			if (stat == null || stat.lastIndexOf(')') < 0) {
				return null;
			}
			// The fields after the name in parentheses start with the state (field 3); utime and
			// stime are fields 14 and 15.
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			try {
				CpuInfo info = new CpuInfo();
				// fields[i] is stat field i + 3, so indexes 11 and 12 are utime and stime.
				info.cpuTicks = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
				// elapsedRealtime keeps counting in deep sleep and ignores clock changes.
				info.timeMillis = SystemClock.elapsedRealtime();
				return info;
			} catch (Exception e) {
				Log.e(TAG, e, "stat error");
				return null;
			}
		}
	}
}
