package com.yy.mobile.perf.log;

/**
 * Interface definition for a callback to be invoked to write log
 * like {@link android.util.Log}, but support use a <code>Throwable</code> to
 * print log as well.
 */
public interface ILog {
    /**
     * Log calls these with the message already formatted and no extra arguments, so
     * implementations must not format it again.
     */
    void v(String tag, String message, Object... objs);

    void v(String tag, Throwable tr, String message, Object... objs);

    void d(String tag, String message, Object... objs);

    void d(String tag, Throwable tr, String message, Object... objs);

    void i(String tag, String message, Object... objs);

    void i(String tag, Throwable tr, String message, Object... objs);

    void w(String tag, String message, Object... objs);

    void w(String tag, Throwable tr, String message, Object... objs);

    void e(String tag, String message, Object... objs);

    void e(String tag, Throwable tr, String message, Object... objs);

}
