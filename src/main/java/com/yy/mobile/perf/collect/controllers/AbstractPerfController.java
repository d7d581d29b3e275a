/*
 * Runs the collection of one metric type through tasks that a subclass creates. startMonitor keeps
 * one task per business in mMonitorTasks and cancels any task it replaces; endMonitor or
 * cancleMonitor takes it out again. watch runs a task that is not kept, and monitorOverFlow keeps
 * a single overflow task that the next call cancels first. Every task reports through the shared
 * mTaskListener, which adds mType and forwards to the ICollectListener, and each entry point sets
 * only the task's listener field for its own mode.
 */
package com.yy.mobile.perf.collect.controllers;

import com.yy.mobile.perf.executor.IQueueTaskExecutor;
import com.yy.mobile.perf.executor.PerfTaskExecutor;

import java.util.HashMap;

/**
 * Collects one metric type: keeps one monitor task per business and one overflow task, and passes
 * each task's results to the ICollectListener under its type.
 */
public abstract class AbstractPerfController {

	/**
	 * Receives the results of every controller, each under the controller's metric type.
	 */
	public interface ICollectListener {
		void onMonitorStarted(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig);

		void onMonitorCancled(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig);

		/**
		 * Comes from a task's onTaskEnded after endMonitor; results can be null, as
		 * FlowController's end passes null when a sample is missing.
		 */
		void onMonitorEnded(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);

		/**
		 * Carries no business, since the overflow task is created with a null business.
		 */
		void onOverFlowCatched(String perfType, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);

		void onWatchEnded(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);
	}

	private final String mType;
	private final ICollectListener mCollectListener;
	/**
	 * Holds at most one live task per business; every access synchronizes on the map itself.
	 */
	private final HashMap<String, AbstractMonitorTask> mMonitorTasks = new HashMap<String, AbstractMonitorTask>();
	/**
	 * Guarded by the controller's own lock, which the two synchronized overflow methods take.
	 */
	private AbstractMonitorTask mOverFlowTask;

	private final AbstractMonitorTask.ITaskListener mTaskListener = new AbstractMonitorTask.ITaskListener() {
		@Override
		public void onTaskEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			mCollectListener.onMonitorEnded(mType, bussiness, perfMonitorConfig, results);
		}

		@Override
		public void onWatchEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			mCollectListener.onWatchEnded(mType, bussiness, perfMonitorConfig, results);
		}

		@Override
		public void onWatchOverFlowEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			mCollectListener.onOverFlowCatched(mType, perfMonitorConfig, results);
		}
	};

	public AbstractPerfController(String type, ICollectListener collectListener) {
		mType = type;
		mCollectListener = collectListener;
	}

	public String getType() {
		return mType;
	}

	public abstract AbstractMonitorTask createMonitorTask(String bussiness, HashMap<String, String> perfMonitorConfig);

	/**
	 * The listener is set before the task is stored or started, so no result can arrive without
	 * one; the replaced task is cancelled outside the lock, which covers only the map change.
	 */
	public void startMonitor(String bussiness, HashMap<String, String> perfMonitorConfig) {
		AbstractMonitorTask task = createMonitorTask(bussiness, perfMonitorConfig);
		task.mListener = mTaskListener;
		AbstractMonitorTask old;
		synchronized (mMonitorTasks) {
			old = mMonitorTasks.put(bussiness, task);
		}
		if (old != null) {
			old.cancle();
		}
		task.start();
		mCollectListener.onMonitorStarted(mType, bussiness, perfMonitorConfig);
	}

	/**
	 * An unknown business does nothing. Removing first means a second endMonitor, or a later
	 * cancleMonitor, finds nothing. onMonitorEnded comes later from the task, not from here.
	 */
	public void endMonitor(String bussiness) {
		AbstractMonitorTask task;
		synchronized (mMonitorTasks) {
			task = mMonitorTasks.remove(bussiness);
		}
		if (task != null) {
			task.end();
		}
	}

	public void cancleMonitor(String bussiness) {
		AbstractMonitorTask task;
		synchronized (mMonitorTasks) {
			task = mMonitorTasks.remove(bussiness);
		}
		if (task != null) {
			task.cancle();
			mCollectListener.onMonitorCancled(mType, bussiness, task.mPerfMonitorConfig);
		}
	}

	/**
	 * The task is not kept, so it can be neither ended nor cancelled through the controller.
	 */
	public void watch(String bussiness, HashMap<String, String> perfMonitorConfig) {
		AbstractMonitorTask task = createMonitorTask(bussiness, perfMonitorConfig);
		task.mWatchListener = mTaskListener;
		task.watch();
	}

	/**
	 * Calling cancleMonitorOverFlow here works because the lock is reentrant, and it flags the
	 * previous overflow task cancelled before it is dropped.
	 */
	public synchronized void monitorOverFlow(HashMap<String, String> perfMonitorConfig) {
		cancleMonitorOverFlow();
		mOverFlowTask = createMonitorTask(null, perfMonitorConfig);
		mOverFlowTask.mWatchOverFlowListener = mTaskListener;
		mOverFlowTask.watchOverFlow();
	}

	public synchronized void cancleMonitorOverFlow() {
		if (mOverFlowTask != null) {
			mOverFlowTask.cancle();
			mOverFlowTask = null;
		}
	}

	/**
	 * Collects for one business, or for the overflow check.
	 */
	public static abstract class AbstractMonitorTask {

		interface ITaskListener {
			void onTaskEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);

			void onWatchEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);

			void onWatchOverFlowEnded(String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results);
		}

		protected final String mBussiness;
		protected final HashMap<String, String> mPerfMonitorConfig;
		/**
		 * Volatile because it is set on the caller's thread and read in steps that run on the
		 * queue executor.
		 */
		protected volatile boolean mCancled = false;
		protected volatile ITaskListener mListener;
		protected volatile ITaskListener mWatchListener;
		protected volatile ITaskListener mWatchOverFlowListener;
		/**
		 * One queue per task, made on first use. A task's steps run in submission order, so a
		 * sample queued by start is taken before the one queued by end.
		 */
		private volatile IQueueTaskExecutor mQueueTaskExecutor;

		public AbstractMonitorTask(String bussiness, HashMap<String, String> perfMonitorConfig) {
			mBussiness = bussiness;
			mPerfMonitorConfig = perfMonitorConfig;
		}

		protected IQueueTaskExecutor getQueueTaskExecutor() {
			if (mQueueTaskExecutor == null) {
				mQueueTaskExecutor = PerfTaskExecutor.instance()
						.createAQueueExcuter();
			}
			return mQueueTaskExecutor;
		}

		public abstract void start();

		public abstract void end();

		public abstract void watch();

		public void cancle() {
			mCancled = true;
		}

		/**
		 * The base version only clears mCancled and starts no work by itself.
		 */
		public void watchOverFlow() {
			mCancled = false;
		}
	}
}
