/*
 * Samples this process's proportional set size (total, native and Dalvik, in MB) through Android's
 * Debug API for a memory performance task. start begins a chain on the task executor that adds a
 * sample to a shared list every 10 seconds. end stops the chain after one last delayed sample and
 * reports the averages to mListener, while watch reports a single sample to mWatchListener.
 * watchOverFlow polls every 30 seconds until total PSS passes a configured or default limit, then
 * sends a detailed snapshot to mWatchOverFlowListener and stops, and cancle removes both recurring
 * runnables from the executor.
 */
package com.yy.mobile.perf.collect.controllers;

import android.os.Build;
import android.os.Debug;

import com.yy.mobile.perf.collect.ConfigDef;
import com.yy.mobile.perf.collect.Utils;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MemoryController extends AbstractPerfController {

	private static final String TAG = "MemoryController";

	public MemoryController(ICollectListener monitorListener) {
		super(ConfigDef.PerfDef.MEMORY, monitorListener);
	}

	@Override
	public AbstractMonitorTask createMonitorTask(String bussiness,
			HashMap<String, String> perfMonitorConfig) {
		return new MemoryMonitorTask(bussiness, perfMonitorConfig);
	}

	private static class MemoryMonitorTask extends AbstractMonitorTask {

		/**
		 * One sample; the three ints are PSS in MB, and memoryInfo keeps the raw Debug record only
		 * when a full snapshot was requested.
		 */
		private static class MemoryInfo {
			int totalPss;
			int nativePss;
			int dalvikPss;
			Debug.MemoryInfo memoryInfo;
		}

		/**
		 * Default limits in MB that watchOverflowInner uses when the config gives no positive
		 * value: 1024 for total PSS and 350 for Dalvik PSS.
		 */
		private final static int MEMORY_EXCEED_VALUE = 1024;
		private final static int DALVIK_MEMORY_EXCEED_VALUE = 350;
		private final static String DIR_NAME = "memory";

		/**
		 * Delay in milliseconds between samples, and before the final sample queued by end.
		 */
		private final static int COLLECT_TIME_GAP = 10000;

		/**
		 * Samples added by addMemoryInfo and averaged by the task queued in end.
		 */
		private ArrayList<MemoryInfo> mMemoryInfos = new ArrayList<MemoryInfo>();
		/**
		 * Set by end and read by addMemoryInfo on the executor, so a sample that runs after end
		 * queues no further one.
		 */
		private volatile boolean mEnded = false;

		public MemoryMonitorTask(String bussiness,
				HashMap<String, String> perfMonitorConfig) {
			super(bussiness, perfMonitorConfig);
		}

		private PerfTaskExecutor.RunnableEx mAddMemoryInfo = new PerfTaskExecutor.RunnableEx() {
			@Override
			public void run() {
				addMemoryInfo();
			}
		};

		/**
		 * Takes one sample, dropping it if the reading is rejected, then requeues itself 10
		 * seconds later until the task is ended or cancelled, which forms the periodic sampling
		 * chain.
		 */
		private void addMemoryInfo() {
			MemoryInfo info = getMemoryBaseInfo();
			if (info != null) {
				mMemoryInfos.add(info);
			}
			if (!mEnded && !mCancled) {
				getQueueTaskExecutor().execute(mAddMemoryInfo,
						COLLECT_TIME_GAP);
			}
		}

		@Override
		public void start() {
			// Both flags are reset so a restarted task resumes the chain; the first sample is
			// taken at once.
			mCancled = false;
			mEnded = false;
			getQueueTaskExecutor().execute(mAddMemoryInfo, 0);
		}

		public void cancle() {
			// Removing the pending runnables keeps either chain from firing again after
			// cancellation.
			getQueueTaskExecutor().removeTask(mAddMemoryInfo);
			getQueueTaskExecutor().removeTask(mWatchMemoryOverFlow);
			super.cancle();
		}

		@Override
		public void end() {
			// Setting mEnded first means the final sample below does not reschedule itself.
			mEnded = true;

			// A pending chained sample is dropped and replaced by one sample 10 seconds out,
			// giving one more reading after end.
			getQueueTaskExecutor().removeTask(mAddMemoryInfo);
			getQueueTaskExecutor().execute(mAddMemoryInfo,
					COLLECT_TIME_GAP);

			// Queued behind the delayed sample above, this averaging task runs after it, so the
			// result comes COLLECT_TIME_GAP ms after end and that last sample is in the average.
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					if (mCancled) {
						return;
					}
					HashMap<String, String> map = null;
					int numSum = 0;
					int nnumSum = 0;
					int dnumSum = 0;

					// Integer averages: totalPss samples of 100, 110 and 121 sum to 331, and 331 /
					// 3 gives 110. With no samples the map stays null and the listener receives
					// null.
					if (mMemoryInfos != null && mMemoryInfos.size() > 0) {
						for (MemoryInfo memoryInfo : mMemoryInfos) {
							numSum += memoryInfo.totalPss;
							nnumSum += memoryInfo.nativePss;
							dnumSum += memoryInfo.dalvikPss;
						}
						map = new HashMap<String, String>();
						map.put(ResultDef.MemoryInfoDef.TOTAL_PSS,
								String.valueOf(numSum / mMemoryInfos.size()));
						map.put(ResultDef.MemoryInfoDef.NATIVE_PSS,
								String.valueOf(nnumSum / mMemoryInfos.size()));
						map.put(ResultDef.MemoryInfoDef.DALVIK_PSS,
								String.valueOf(dnumSum / mMemoryInfos.size()));
					}

					// Checked again because cancle may run while this task waits in the queue.
					if (mListener != null && !mCancled) {
						mListener.onTaskEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
				}

			}, 0);
		}

		@Override
		public void watch() {
			// One-off snapshot for mWatchListener; a rejected reading is reported as a null map.
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {

					HashMap<String, String> map = null;
					MemoryInfo info = getMemoryBaseInfo();
					if (info != null) {
						map = new HashMap<String, String>();
						map.put(ResultDef.MemoryInfoDef.TOTAL_PSS,
								String.valueOf(info.totalPss));
						map.put(ResultDef.MemoryInfoDef.NATIVE_PSS,
								String.valueOf(info.nativePss));
						map.put(ResultDef.MemoryInfoDef.DALVIK_PSS,
								String.valueOf(info.dalvikPss));
					}
					if (mWatchListener != null) {
						mWatchListener.onWatchEnded(mBussiness,
								mPerfMonitorConfig, map);
					}

				}

			}, 0);
		}

		private PerfTaskExecutor.RunnableEx mWatchMemoryOverFlow = new PerfTaskExecutor.RunnableEx() {
			@Override
			public void run() {
				// When cancelled, the poll stops; otherwise it runs again after 30 seconds until
				// watchOverflowInner reports an overflow, so each chain makes at most one report.
				if (!mCancled) {
					if (!watchOverflowInner()) {
						getQueueTaskExecutor().execute(mWatchMemoryOverFlow,
								30 * 1000);
					}
				}
			}
		};

		/**
		 * watch a value whether it is greater than the target value to check if
		 * a overflow happens
		 */
		@Override
		public void watchOverFlow() {
			super.watchOverFlow();
			// Removing any pending check before queueing a new one keeps repeated calls from
			// running parallel polling chains.
			getQueueTaskExecutor().removeTask(mWatchMemoryOverFlow);
			getQueueTaskExecutor().execute(mWatchMemoryOverFlow, 0);
		}

		public boolean watchOverflowInner() {
			// Without a listener, nothing is reported and false is returned, so polling continues.
			if (mWatchOverFlowListener == null) {
				return false;
			}
			MemoryInfo info = getMemoryInfo(true);
			if (info != null) {
				String hprofFile = "";
				HashMap<String, String> map = null;
				int overFlowTotal = 0;
				int overFlowDalvik = 0;
				if (mPerfMonitorConfig != null) {
					overFlowTotal = Utils.strToInt(mPerfMonitorConfig
							.get(ConfigDef.MemoryPerfConfigDef.OVER_FLOW_NUM));
					overFlowDalvik = Utils.strToInt(mPerfMonitorConfig
							.get(ConfigDef.MemoryPerfConfigDef.DALVIK_OVER_FLOW_NUM));
				}
				// A missing config map, or a parsed value of zero or below, falls back to the
				// defaults; with a configured 800, a total PSS of 801 MB counts as an overflow.
				if (overFlowTotal <= 0) {
					overFlowTotal = MEMORY_EXCEED_VALUE;
				}
				if (overFlowDalvik <= 0) {
					overFlowDalvik = DALVIK_MEMORY_EXCEED_VALUE;
				}
				// Only total PSS decides the overflow; the report carries all three values, the
				// hprof path entry and, when available, the detailed memory text.
				if (info.totalPss > overFlowTotal) {
					if (info.dalvikPss > overFlowDalvik) {
					}
					map = new HashMap<String, String>();
					map.put(ResultDef.MemoryInfoDef.TOTAL_PSS,
							String.valueOf(info.totalPss));
					map.put(ResultDef.MemoryInfoDef.NATIVE_PSS,
							String.valueOf(info.nativePss));
					map.put(ResultDef.MemoryInfoDef.DALVIK_PSS,
							String.valueOf(info.dalvikPss));
					map.put(ResultDef.MemoryOverFlowInfoDef.HPROF_FULL_PATH,
							hprofFile);

					String allinfo = null;
					if (info.memoryInfo != null) {
						// Debug.MemoryInfo.getMemoryStats exists from API 23; older releases
						// report only otherPss, which stays in kB unlike the MB fields.
						if (Build.VERSION.SDK_INT >= 23) {
							Map<String, String> memoryStats = info.memoryInfo.getMemoryStats();
							if (memoryStats != null) {
								allinfo = memoryStats.toString();
							}
						} else {
							allinfo = "other: " + info.memoryInfo.otherPss;
						}
					}
					if (allinfo != null && allinfo.length() > 0) {
						map.put(ResultDef.MemoryOverFlowInfoDef.MEMORY_ALL_INFO, allinfo);
					}
					if (Utils.isApkDebugable()) {
						Log.d(TAG, "overflow : " + map.toString());
					}
					if (mWatchOverFlowListener != null) {
						mWatchOverFlowListener.onWatchOverFlowEnded(
								mBussiness, mPerfMonitorConfig, map);
					}
					// Returning true tells the polling runnable to stop.
					return true;
				}
			} 

			return false;
		}

		public MemoryInfo getMemoryInfo(boolean all) {
			// Fills a Debug.MemoryInfo for the calling process; its PSS fields are in kB, so
			// dividing by 1024 gives MB, e.g. 204800 kB becomes 200.
			Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(debugMemoryInfo);
			int dalvik = debugMemoryInfo.dalvikPss;
			int total = debugMemoryInfo.getTotalPss();
			int nativePss = debugMemoryInfo.nativePss;
			MemoryInfo memoryInfo = null;

			// A reading with no Dalvik or total PSS, or with negative native PSS, gives null so
			// callers skip it.
			if (dalvik > 0 && total > 0 && nativePss >= 0) {
				memoryInfo = new MemoryInfo();
				memoryInfo.dalvikPss = dalvik / 1024;
				memoryInfo.totalPss = total / 1024;
				memoryInfo.nativePss = nativePss / 1024;
				if (Utils.isApkDebugable()) {
					Log.d(TAG, "totalPss:" + memoryInfo.totalPss
							+ " nativePss:" + memoryInfo.nativePss
							+ " dalvikPss:" + memoryInfo.dalvikPss);
				}
				if (all) {
					memoryInfo.memoryInfo = debugMemoryInfo;
				}
			}
			return memoryInfo;
		}

		public MemoryInfo getMemoryBaseInfo() {
			return getMemoryInfo(false);
		}

		public void deleteDumpHprofFiles() {
			// Scans the memory folder under the local perf path for .hprof files and removes old
			// ones; any exception is logged rather than thrown.
			long currentTime = System.currentTimeMillis();
			String path = Utils.getLocalPerfPath();
			File dir = new File(path, DIR_NAME);
			if (dir.isDirectory()) {
				try {
					File[] files = dir.listFiles();
					for (File file : files) {
						if (file != null
								&& file.getName() != null
								&& file.getName().contains(".hprof")) {
							// Files older than three days, or with no modification time, are
							// deleted.
							if (file.lastModified() <= 0
									|| (currentTime - file.lastModified()) > 3L
									* 24 * 3600 * 1000) {
								file.delete();
							}
						}
					}
				} catch (Throwable e) {
					Log.e(TAG, e, "deleteDumpHprofFile");
				}
			}

		}

		/**
		 * Writes a heap dump of this process, named after the current date and time, into the
		 * memory folder, creating the folder if needed. Returns the dump's absolute path, or an
		 * empty string if the dump throws IOException.
		 */
		public String dumpHprof() {
			long currentTime = System.currentTimeMillis();
			String path = Utils.getLocalPerfPath();
			String name = Utils.getDateAndTime(currentTime) + ".hprof";

			File dir = new File(path, DIR_NAME);
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}
			File fileName = new File(dir, name);
			try {
				android.os.Debug.dumpHprofData(fileName.getAbsolutePath());
				Log.d(TAG, "dump hprof file done!");
			} catch (IOException e) {
				Log.d(TAG, "dump hprof file error " + e);
				return "";
			}
			return fileName.getAbsolutePath();
		}
	}

}
