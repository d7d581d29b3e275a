/*
 * Counts this process's threads for a thread performance task, taking the total from the entries
 * under /proc/<pid>/task and the Java count from Thread.activeCount, with the difference reported
 * as native. start records a baseline on the task executor, end reports the current counts and
 * their growth since that baseline to mListener, and watch sends one snapshot to mWatchListener.
 * watchOverFlow polls every 20 seconds until the total passes a configured or default limit, then
 * reports the counts with a per-name thread breakdown and stops. cancle removes the pending poll.
 */
package com.yy.mobile.perf.collect.controllers;

import com.yy.mobile.perf.collect.ConfigDef;
import com.yy.mobile.perf.collect.Utils;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

class ThreadsController extends AbstractPerfController {

	private static final String TAG = "ThreadsController";

	public ThreadsController(ICollectListener monitorListener) {
		super(ConfigDef.PerfDef.THREADS, monitorListener);
	}

	@Override
	public AbstractMonitorTask createMonitorTask(String bussiness,
			HashMap<String, String> perfMonitorConfig) {
		return new ThreadsMonitorTask(bussiness, perfMonitorConfig);
	}

	private static class ThreadsMonitorTask extends AbstractMonitorTask {

		/**
		 * Counts from one getThreadInfo call; nativeNum is derived as totalNum minus dalvikNum.
		 */
		private static class ThreadInfo {
			int totalNum;
			int dalvikNum;
			int nativeNum;
		}

		/**
		 * Default total-thread limit used when the config gives no positive value.
		 */
		private final static int THREADS_EXCEED_VALUE = 300;

		/**
		 * Baseline written by the task queued in start and read by the one queued in end, both on
		 * executor threads, hence volatile.
		 */
		private volatile ThreadInfo mStartThreadInfo;

		public ThreadsMonitorTask(String bussiness,
				HashMap<String, String> perfMonitorConfig) {
			super(bussiness, perfMonitorConfig);
		}

		@Override
		public void start() {
			mCancled = false;
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					mStartThreadInfo = getThreadInfo();
				}

			}, 0);
		}

		@Override
		public void end() {
			// A cancelled task reports nothing; the check is repeated inside the runnable for a
			// cancel that arrives while it waits.
			if (mCancled) {
				return;
			}
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					if (mCancled) {
						return;
					}
					ThreadInfo threadInfo = getThreadInfo();
					HashMap<String, String> map = null;
					if (threadInfo != null) {
						map = new HashMap<String, String>();
						map.put(ResultDef.ThreadInfoDef.NUM,
								String.valueOf(threadInfo.totalNum));
						map.put(ResultDef.ThreadInfoDef.DALVIK_NUM,
								String.valueOf(threadInfo.dalvikNum));
						map.put(ResultDef.ThreadInfoDef.NATIVE_NUM,
								String.valueOf(threadInfo.nativeNum));
						// Growth keys are added only when the start baseline exists; 140 threads
						// now against 120 at start gives numa 20, and a drop gives a negative
						// value.
						if (mStartThreadInfo != null) {
							map.put(ResultDef.ThreadInfoDef.NUM_ADD,
									String.valueOf(threadInfo.totalNum
											- mStartThreadInfo.totalNum));
							map.put(ResultDef.ThreadInfoDef.DALVIK_NUM_ADD,
									String.valueOf(threadInfo.dalvikNum
											- mStartThreadInfo.dalvikNum));
							map.put(ResultDef.ThreadInfoDef.NATIVE_NUM_ADD,
									String.valueOf(threadInfo.nativeNum
											- mStartThreadInfo.nativeNum));
						}
					}
					if (mListener != null && !mCancled) {
						mListener.onTaskEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
				}
			}, 0);

		}

		@Override
		public void watch() {
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					ThreadInfo info = getThreadInfo();
					if (info == null) {
						if (mWatchListener != null) {
							mWatchListener.onWatchEnded(mBussiness,
									mPerfMonitorConfig, null);
						}
					} else {
						HashMap<String, String> map = new HashMap<String, String>(
								5);
						map.put(ResultDef.ThreadInfoDef.NUM,
								String.valueOf(info.totalNum));
						map.put(ResultDef.ThreadInfoDef.DALVIK_NUM,
								String.valueOf(info.dalvikNum));
						map.put(ResultDef.ThreadInfoDef.NATIVE_NUM,
								String.valueOf(info.nativeNum));
						if (mWatchListener != null) {
							mWatchListener.onWatchEnded(mBussiness,
									mPerfMonitorConfig, map);
						}
					}
				}

			}, 0);

		}

		/**
		 * Overflow poll that requeues itself every 20 seconds and stops once watchOverflowInner
		 * returns true or the task is cancelled.
		 */
		private PerfTaskExecutor.RunnableEx mWatchOverFlow = new PerfTaskExecutor.RunnableEx() {
			@Override
			public void run() {
				if (!mCancled) {
					if (!watchOverflowInner()) {
						getQueueTaskExecutor().execute(mWatchOverFlow, 20000);
					}
				}

			}
		};

		public void cancle() {
			getQueueTaskExecutor().removeTask(mWatchOverFlow);
			super.cancle();
		}

		/**
		 * watch a value whether it is greater than the target value to check if
		 * a overflow happens
		 */
		@Override
		public void watchOverFlow() {
			super.watchOverFlow();
			// Clearing a pending poll first keeps repeated calls from starting a second chain.
			getQueueTaskExecutor().removeTask(mWatchOverFlow);
			getQueueTaskExecutor().execute(mWatchOverFlow, 0);
		}

		public boolean watchOverflowInner() {
			// With no listener, the check returns false, so polling continues without reporting.
			if (mWatchOverFlowListener == null) {
				return false;
			}
			ThreadInfo info = getThreadInfo();
			if (info != null) {
				HashMap<String, String> map = null;
				int overFlow = 0;
				if (mPerfMonitorConfig != null) {
					overFlow = Utils.strToInt(mPerfMonitorConfig
							.get(ConfigDef.ThreadsPerfConfigDef.OVER_FLOW_NUM));
				}
				// A missing config map or a parsed value of zero or below falls back to 300, so by
				// default 301 threads counts as an overflow.
				if (overFlow <= 0) {
					overFlow = THREADS_EXCEED_VALUE;
				}

				if (info.totalNum > overFlow) {
					map = new HashMap<String, String>();
					map.put(ResultDef.ThreadInfoDef.NUM,
							String.valueOf(info.totalNum));
					map.put(ResultDef.ThreadInfoDef.DALVIK_NUM,
							String.valueOf(info.dalvikNum));
					map.put(ResultDef.ThreadInfoDef.NATIVE_NUM,
							String.valueOf(info.nativeNum));
					// The breakdown reads every thread's name from procfs, so it is built only
					// once the limit is passed.
					map.put(ResultDef.ThreadInfoDef.OVERFLOW_THREAD_DETAIL_INFO,
							getThreadsDetailInfoStr(getThreadsDetailInfo()));
					if (mWatchOverFlowListener != null) {
						mWatchOverFlowListener.onWatchOverFlowEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
					if (Utils.isApkDebugable()) {
						Log.d(TAG, "overflow : " + map.toString());
					}
					return true;
				}
			} 

			return false;
		}

		private static File getTasksParent() {
			// Linux lists one directory per thread of a process, named by thread id, under
			// /proc/<pid>/task; null is returned when it is absent or unreadable.
			String path = "/proc/" + PerfTaskExecutor.getPid() + "/task";
			File dir = new File(path);
			if (dir.exists() && dir.canRead()) {
				return dir;
			}
			return null;
		}

		private static ThreadInfo getThreadInfo() {
			final ThreadInfo info = new ThreadInfo();
			// Thread.activeCount estimates the live threads in the calling thread's group, so only
			// Java threads are counted here.
			info.dalvikNum = Thread.activeCount();

			File dir = getTasksParent();

			if (dir != null) {
				try {
					String[] files = dir.list();
					// If the task folder is unreadable, totalNum stays 0 and nativeNum comes out
					// as minus dalvikNum; 120 entries and 80 Java threads give 40 native.
					info.totalNum = files.length;
				} catch (Exception e) {
					Log.e(TAG, e, "");
				}
			}

			info.nativeNum = info.totalNum - info.dalvikNum;

			if (Utils.isApkDebugable()) {
				Log.d("ThreadController", "totalNum:" + info.totalNum
						+ " dalvikNum:" + info.dalvikNum + " nativeNum:"
						+ info.nativeNum);
			}

			return info;
		}

		private static HashMap<String, Integer> getThreadsDetailInfo() {
			HashMap<String, Integer> map = new HashMap<String, Integer>();

			File dir = getTasksParent();
			File[] files = null;
			if (dir != null) {
				try {
					files = dir.listFiles();
				} catch (Exception e) {
					Log.e(TAG, e, "");
				}
			}

			if (files != null && files.length > 0) {
				File commFile = null;
				String taskName = null;
				int count = 0;
				for (File item : files) {
					// A thread that exits during the scan, or any other read failure, is skipped
					// by the empty catch below.
					try {
						if (item.exists()) {
							// item.getName() is the thread id
							commFile = new File(item.getAbsolutePath(), "comm");
							taskName = Utils.readFirstLine(commFile);
							// Drops the last two characters of the name read from comm, so names
							// differing only there share one count; names of two characters or
							// fewer are kept whole.
							if (taskName != null && taskName.length() > 2) {
								taskName = taskName.substring(0, taskName.length() - 2);
							}
							if (taskName != null) {
								if (map.containsKey(taskName)) {
									count = map.get(taskName) + 1;
									// Guards against the count wrapping past Integer.MAX_VALUE.
									if (count <= 0) {
										count = 1;
									}
									map.put(taskName, count);
								} else {
									count = 1;
									map.put(taskName, count);
								}
							}
						}

					} catch (Throwable t) {

					}
				}
			}

			return map;
		}

		private static String getThreadsDetailInfoStr(
				HashMap<String, Integer> map) {
			// Formats the counts as one name:count line per thread name, in HashMap order,
			// skipping empty names; a null or empty map gives an empty string.
			if (map == null || map.size() <= 0) {
				return "";
			}

			StringBuilder sb = new StringBuilder();

			Set<String> set = map.keySet();
			for (String key : set) {
				if (key == null || key.length() == 0) {
					continue;
				}
				sb.append(key).append(":").append(String.valueOf(map.get(key)))
						.append("\n");
			}
			return sb.toString();
		}
	}
}
