package com.yy.mobile.perf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.collect.Collecter;
import com.yy.mobile.perf.log.ILog;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton that times named tasks and reports their cost. All changes to taskMap
 * after init run on the single handler thread, which orders start, end and timeout messages for a
 * task.
 */
public class PerfSDK {
    private static final String TAG = "PerfSDK";
    private static final AtomicBoolean sInited = new AtomicBoolean(false);
    private static final PerfSDK sApi = new PerfSDK();
    private static final int DEFAULT_TIMEOUT = 60000;

    private static Application sApplication;
    private static String sAppId;
    private static String sVersion;
    private static AtomicInteger idGenerator = new AtomicInteger();
    private Map<String, TaskInfo> taskMap = new ConcurrentHashMap<>(); //持有的任务
    private HandlerThread handlerThread;
    private Handler handler;
    private LogReporter logReporter;

    private int[] scodeArray;

    private Map<String, String> debugMap = new ConcurrentHashMap<>();// 检测重复

    private static final Object LOCK = new Object();
    @SuppressWarnings("FieldCanBeLocal")
    private NetworkState.Callback networkChangedCallback = new NetworkState.Callback() {
        @Override
        public void notifyChanged(String networkType) {
            // Any network change discards every pending timeout; queued start/end runnables stay,
            // so tasks in flight at that moment are reported when they end.
            synchronized (LOCK) {
                for (TaskInfo info : taskMap.values()) {
                    handler.removeMessages(info.id);
                }
            }
        }
    };
    private static volatile Collecter sCollecter;

    private PerfSDK(){}

    /**
     * 初始化PerfSDK,必须先调用
     * @param appId 应用的appId
     */
    public void init(Application application, String appId, String appVersion) {
        init(application, appId, appVersion, null);
    }

    public void init(Application application, String appId, String appVersion, ILog log) {
        // getAndSet makes init run at most once, even when called from several threads; later
        // calls, including ones with different arguments, are ignored.
        if (sInited.getAndSet(true)) {
            return;
        }

        sApplication = application;
        sAppId = appId;
        sVersion = appVersion;
        Log.setLog(log);
        Log.i(TAG, "Performance report SDK init");

        handlerThread = new HandlerThread("YYPerfSDK-report-thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Timeout messages use the task id as msg.what, so removeMessages(id) cancels exactly that
        // task's timeout.
        handler = new TimeoutHandler(handlerThread.getLooper());
        NetworkState.registerNetworkChangeBroadcastReceiver(application, networkChangedCallback);
    }

    public void destroy() {
        NetworkState.unregisterNetworkChangeBroadcastReceiver(sApplication, networkChangedCallback);
        // After quit, posts to handler are dropped, and because sInited stays true, init cannot
        // restart the SDK.
        handlerThread.quit();
        debugMap.clear();
        taskMap.clear();
    }

    public static PerfSDK instance() {
        return sApi;
    }

    private class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int taskId = msg.what;
            TaskInfo taskInfo = (TaskInfo) msg.obj;
            if (taskInfo != null) {
                // A restart under the same name cancels the older timeout, so this is the task
                // registered under its name.
                taskMap.remove(taskInfo.taskName);
                Log.w(TAG, "task %s (id:%d) %d millis timeout", taskInfo.taskName, taskId, taskInfo.timeoutMillis);
            } else {
                Log.d(TAG, "handle timeout task, not found, null");
            }
        }
    }

    /**
     * task的开始，默认超时，60s
     * @param scode 埋点的scode
     * @param taskName 相当于key, 如："GameYYSdk", "UserYYSdk"
     * @return taskid，用于{@link #end(int, int)}中
     */
    public int start(int scode, String taskName) {
        return start(scode, taskName, DEFAULT_TIMEOUT);
    }

    /**
     * task的开始，自定义超时时长
     * @param scode 埋点的scode
     * @param taskName 相当于key, 如："GameYYSdk", "UserYYSdk"
     * @param timeoutMills 超时时长，单位：毫秒
     * @return taskid，用于{@link #end(int, int)}中
     */
    public int start(int scode, String taskName, int timeoutMills) {
        return startInternal(scode, taskName, timeoutMills);
    }

    /**
     * 通过task的taskName来关联Task,结束task, 默认返回值为0
     * @see {@link #end(int, String, String)}
     * @param scode 埋点的scode
     * @param taskName 相当于key, 如："GameYYSdk", "UserYYSdk"
     */
    public void end(int scode, String taskName) {
        end(scode, taskName, "0");
    }

    /**
     * 通过task的taskName来关联Task,结束task
     * @param scode 埋点的scode
     * @param taskName 相当于key, 如："GameYYSdk", "UserYYSdk"
     * @param respCode 返回值
     */
    public void end(final int scode, final String taskName, final String respCode) {
      // The end times are captured on the caller's thread before posting, so the time spent
      // waiting in the handler queue does not count toward the measured cost.
      final long endSysTime = System.currentTimeMillis();
      final long endThreadTime = SystemClock.currentThreadTimeMillis();
      final String endThreadInfo = Thread.currentThread().toString();

      Log.d(TAG, "end [%s]", taskName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                TaskInfo info = taskMap.get(taskName);
                if (info == null) {
                    Log.w(TAG, "task %s never started.", taskName);
                    return;
                }

                // Cancels the timeout before reporting, so a task is reported or timed out, never
                // both.
                handler.removeMessages(info.id);
                taskMap.remove(info.taskName);
                info.endSysTime = endSysTime;
                info.endThreadTime = endThreadTime;
                info.scode = scode;
                info.respCode = respCode;
                info.endThreadInfo = endThreadInfo;
                report(info);
            }
        });

    }

    /**
     * 通过taskId来关联task, 结束task，默认返回值为0
     * @see {@link #end(int, int, String)}
     * @param scode 埋点的scode
     * @param id {@link #start(int, String)}的返回值
     */
    public void end(final int scode, final int id) {
        end(scode, id, "0");
    }

    /**
     * 通过taskid关联task，结束taskid
     * @param scode 埋点的scode
     * @param id {@link #start(int, String)}的返回值，如果超时，end时会被丢弃
     * @param respCode 返回值
     */
    public void end(final int scode, final int id, final String respCode) {
        final long endSysTime = System.currentTimeMillis();
        final long endThreadTime = SystemClock.currentThreadTimeMillis();
        final String endThreadInfo = Thread.currentThread().toString();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Linear scan by id. The matched entry leaves taskMap, so a later end by name
                // does not report it a second time.
                for (TaskInfo info : taskMap.values()) {
                    if (info.id == id) {
                        handler.removeMessages(info.id);
                        taskMap.remove(info.taskName);
                        info.scode = scode;
                        info.endSysTime = endSysTime;
                        info.endThreadTime = endThreadTime;
                        info.respCode = respCode;
                        info.endThreadInfo = endThreadInfo;
                        report(info);
                        return;
                    }
                }
                // A timed-out task has already been removed from taskMap by TimeoutHandler, so a
                // late end lands here and is dropped.
                Log.w(TAG, "not found taskId=%d, maybe had ended or timed out", id);
            }
        });
    }

    /**
     * 汇报有时间代价的情况
     * @see {@link #end(int, String, String, long)}
     * @param scode 埋点的scode
     * @param taskName 任务名
     * @param costTime 耗时，毫秒
     */
    public void end(int scode, String taskName, long costTime) {
        end(scode, taskName, "0", costTime);
    }

    /**
     * 汇报有时间代价的情况
     * 用于已知耗时汇报的情况
     *
     * @param scode 埋点的scode
     * @param taskName 任务名
     * @param respCode 响应码
     * @param costTime 耗时，毫秒
     */
    public void end(final int scode, String taskName, String respCode, long costTime) {
        final TaskInfo info = new TaskInfo();
        info.id = generateId();
        info.taskName = taskName;
        info.scode = scode;
        info.endSysTime = System.currentTimeMillis();
        // The start time is derived from the given cost, for example end 10000 with cost 250 gives
        // start 9750. This path never touches taskMap or timeouts.
        info.startSysTime = info.endSysTime - costTime;
        info.respCode = respCode;
        info.endThreadInfo = Thread.currentThread().toString();

        handler.post(new Runnable() {
            @Override
            public void run() {
                report(info);
            }
        });
    }

    private boolean checkTaskName(String taskName) {
        if (this.debugMap.containsKey(taskName)) {
            Log.d(TAG, "******repeat*******" + taskName);
            return false;
        }

        debugMap.put(taskName, taskName);
        return true;
    }

    private int startInternal(final int scode, final String taskName, final int timeoutMillis) {
        // The result is ignored, so a repeated name is only logged, and debugMap grows with every
        // distinct name.
        checkTaskName(taskName);

        // Thread time comes from SystemClock.currentThreadTimeMillis, which is CPU time of the
        // calling thread, so start and end thread times are comparable only when both are taken on
        // the same thread.
        final TaskInfo info = new TaskInfo();
        info.startThreadTime = SystemClock.currentThreadTimeMillis();
        info.startSysTime = System.currentTimeMillis();
        info.scode = scode;
        info.id = generateId();
        info.taskName = taskName;
        info.startThreadInfo = Thread.currentThread().toString();
        info.timeoutMillis = timeoutMillis;

        TaskInfo cacheInfo = taskMap.get(taskName);

        if (cacheInfo != null) { // 已经开始还不曾结束，更新
            Log.w(TAG, String.format("start [%s] again.", taskName));
            // Cancels the old timeout right away from the caller's thread; the new entry then
            // replaces the old one by name when the posted runnable runs.
            handler.removeMessages(cacheInfo.id);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // A start of the same name that was still queued at the check above is
                    // replaced here, and its timeout cancelled.
                    TaskInfo old = taskMap.put(taskName, info);
                    if (old != null) {
                        handler.removeMessages(old.id);
                    }
                    Message message = handler.obtainMessage(info.id, info);
                    handler.sendMessageDelayed(message, timeoutMillis);
                }
            }
        });
        // The id is returned before the task is registered; an end queued after this point still
        // runs after registration because the handler processes in order.
        return info.id;
    }

    private void report(TaskInfo taskInfo) {
        Log.d(TAG, "report [%s:%s:ms]", taskInfo.taskName, taskInfo.endSysTime - taskInfo.startSysTime);

        HiidoSDK.instance().reportReturnCode(taskInfo.scode, taskInfo.taskName, taskInfo.endSysTime - taskInfo.startSysTime,
                taskInfo.respCode);

        // 任务时间超一分钟则不正常
        if (taskInfo.endSysTime - taskInfo.startSysTime > 60 * 1000) {
            Log.e(TAG, String.format("this task:%s cost more than 60s!!!!", taskInfo.taskName));
        }
    }

    /**
     * 用于perfsdk的bucket上报功能
     */
    public void reportBucket() {

    }

    private static class TaskInfo {
      String taskName;
      int scode;
      String respCode = "0";
      int id;
      String startThreadInfo;
      String endThreadInfo;
      long startSysTime;
      long endSysTime;

      long startThreadTime;
      long endThreadTime;

      int timeoutMillis; // 超时时间

        @Override
        public String toString() {
            return "TaskInfo{" +
                    "taskName='" + taskName + '\'' +
                    ", threadTimeCost=" + (endThreadTime - startThreadTime) +
                    ", sysTimeCost=" + (endSysTime - startSysTime) +
                    ", startThreadInfo=" + startThreadInfo +
                    ", endThreadInfo=" + endThreadInfo +
                    ", respCode='" + respCode + '\'' +
                    ", id=" + id +
                    ", scode=" + scode +
                    ", timeoutMillis=" + timeoutMillis +
                    '}';
        }

    }

    private static int generateId() {
        // Ids start at 1, since 0 is the what of every runnable posted to the handler, which
        // removeMessages(id) would drop; they only increase and would wrap after
        // Integer.MAX_VALUE starts.
        return idGenerator.incrementAndGet();
    }

    Application getApplication() {
        return sApplication;
    }

    public Collecter getCollecter() {
        // Building the Collecter needs the application, app id and version that init stores, so
        // calling this before init throws.
        if (!sInited.get()) {
            throw new RuntimeException("PerfSdk must init first!");
        }
        // Double-checked creation on a volatile field, so only one Collecter is ever built and
        // published.
        if (sCollecter == null) {
            synchronized (Collecter.class) {
                if (sCollecter == null) {
                    sCollecter = new Collecter(sApplication, sAppId, sVersion);
                }
            }
        }
        return sCollecter;
    }

    /**
     * 上报异常
     */
    public void reportLog(LogData logData) {
        // Lazily created without a lock, so concurrent first calls can each build their own
        // LogReporter.
        if (logReporter == null) {
            logReporter = new LogReporter();
        }
        logReporter.send(logData);
    }

  /**
   * 上报日志
   * @param commonLogData 数据
   * @param callback 结果的回调
   */
  public void reportCommonLog(CommonLogData commonLogData, LogReporter.Callback callback) {
        if (logReporter == null) {
            logReporter = new LogReporter();
        }
        logReporter.sendCommonLog(commonLogData, callback);
    }
}
