/*
 * Measures this app's network traffic for its uid through TrafficStats. start queues a sample of
 * received and sent bytes, end queues a second sample and reports the differences, and watch
 * reports the totals so far. Each step runs on the task's own queue executor, so end's sample
 * follows start's, and each result holds received, sent and their sum.
 */
package com.yy.mobile.perf.collect.controllers;

import android.net.TrafficStats;
import android.os.Process;

import com.yy.mobile.perf.collect.ConfigDef;
import com.yy.mobile.perf.executor.PerfTaskExecutor;

import java.util.HashMap;

/**
 * Counts the bytes that this app's uid received and sent, from TrafficStats.
 */
class FlowController extends AbstractPerfController {

	public FlowController(ICollectListener monitorListener) {
		super(ConfigDef.PerfDef.FLOW, monitorListener);
	}

	@Override
	public AbstractMonitorTask createMonitorTask(String bussiness,
			HashMap<String, String> perfMonitorConfig) {
		return new FlowMonitorTask(bussiness, perfMonitorConfig);
	}

	private static class FlowMonitorTask extends AbstractMonitorTask {

		private static class FlowInfo {
			long rxBytes;
			long txBytes;
		}

		/**
		 * Stays null if start never ran or the counts were unsupported; end then reports null.
		 */
		private volatile FlowInfo mStartFlowInfo;

		public FlowMonitorTask(String bussiness,
				HashMap<String, String> perfMonitorConfig) {
			super(bussiness, perfMonitorConfig);
		}

		@Override
		public void start() {
			// Clears an earlier cancel so that end will report.
			mCancled = false;
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					mStartFlowInfo = getFlowInfo();
				}

			}, 0);
		}

		@Override
		public void end() {
			if (mCancled) {
				return;
			}
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					// Checked again here because a cancel can arrive while this step waits in the
					// queue.
					if (mCancled) {
						return;
					}
					FlowInfo info = getFlowInfo();
					HashMap<String, String> map = null;
					if (info != null && mStartFlowInfo != null) {
						// For example, a start of 1000 received and 500 sent and an end of 5000
						// and 1500 give 4000, 1000 and a total of 5000.
						map = toMap(info.rxBytes - mStartFlowInfo.rxBytes,
								info.txBytes - mStartFlowInfo.txBytes);
					}
					// A null map, from a missing sample, is still passed on.
					if (mListener != null && !mCancled) {
						mListener.onTaskEnded(mBussiness,
								mPerfMonitorConfig, map);
					}
				}
			}, 0);
		}

		/**
		 * Reports the uid's counts so far.
		 */
		@Override
		public void watch() {
			getQueueTaskExecutor().execute(new PerfTaskExecutor.RunnableEx() {

				@Override
				public void run() {
					FlowInfo info = getFlowInfo();
					// Unlike end, this step has no cancel check, because a watch task is never
					// cancelled through the controller.
					if (mWatchListener != null) {
						mWatchListener.onWatchEnded(mBussiness, mPerfMonitorConfig,
								info == null ? null : toMap(info.rxBytes, info.txBytes));
					}
				}

			}, 0);
		}

		private static HashMap<String, String> toMap(long rxBytes, long txBytes) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(ResultDef.FlowInfoDef.RX_BYTES_ADD, String.valueOf(rxBytes));
			map.put(ResultDef.FlowInfoDef.TX_BYTES_ADD, String.valueOf(txBytes));
			map.put(ResultDef.FlowInfoDef.TOTAL_BYTES_ADD, String.valueOf(rxBytes + txBytes));
			return map;
		}

		/**
		 * Returns null when the device does not count this uid's traffic.
		 */
		private static FlowInfo getFlowInfo() {
			FlowInfo info = new FlowInfo();
			info.rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
			info.txBytes = TrafficStats.getUidTxBytes(Process.myUid());
			// Either count being negative makes the whole sample unusable, so a half sample is
			// never reported.
			if (info.rxBytes < 0 || info.txBytes < 0) {
				return null;
			}
			return info;
		}
	}
}
