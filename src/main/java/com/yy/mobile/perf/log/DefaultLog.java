/*
 * Forwards each ILog call to android.util.Log at the matching level and ignores objs; the variants
 * that take a throwable pass it on, so Android logs its stack trace.
 */
package com.yy.mobile.perf.log;

/**
 * The default {@link ILog}: writes to android.util.Log at the same level. {@link Log} has
 * already formatted the message.
 */
public class DefaultLog implements ILog {

    @Override
    public void v(String tag, String message, Object... objs) {
        android.util.Log.v(tag, message);
    }

    /**
     * The throwable goes last, the order android.util.Log takes, although ILog takes it before the
     * message.
     */
    @Override
    public void v(String tag, Throwable tr, String message, Object... objs) {
        android.util.Log.v(tag, message, tr);
    }

    @Override
    public void d(String tag, String message, Object... objs) {
        android.util.Log.d(tag, message);
    }

    @Override
    public void d(String tag, Throwable tr, String message, Object... objs) {
        android.util.Log.d(tag, message, tr);
    }

    @Override
    public void i(String tag, String message, Object... objs) {
        android.util.Log.i(tag, message);
    }

    @Override
    public void i(String tag, Throwable tr, String message, Object... objs) {
        android.util.Log.i(tag, message, tr);
    }

    @Override
    public void w(String tag, String message, Object... objs) {
        android.util.Log.w(tag, message);
    }

    @Override
    public void w(String tag, Throwable tr, String message, Object... objs) {
        android.util.Log.w(tag, message, tr);
    }

    /**
     * Every level follows the same pattern; only the android.util.Log method differs.
     */
    @Override
    public void e(String tag, String message, Object... objs) {
        android.util.Log.e(tag, message);
    }

    @Override
    public void e(String tag, Throwable tr, String message, Object... objs) {
        android.util.Log.e(tag, message, tr);
    }
}
