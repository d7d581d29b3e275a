package com.yy.mobile.perf.log;

/**
 * This class is used for write Performance Monitor log,
 * you can custom your implementation by {@link #setLog(ILog)}.
 */
public class Log {
    /**
     * Starts as DefaultLog, so logging works before any setLog call.
     */
    private static ILog log = new DefaultLog();
    private Log() {
    }

    /**
     * Set your custom implement.
     */
    public static void setLog(ILog logger) {
        // A null logger is ignored, which keeps log non-null.
        if (logger != null) {
            log = logger;
        }
    }

    /**
     * Output a verbose message.
     */
    public static void v(String tag, String message, Object... objs) {
        // Formatting happens here for every level. A null message throws, and a literal % in the
        // message must be written as %%.
        log.v(tag, String.format(message, objs));
    }

    /**
     * Output a verbose message with exception.
     */
    public static void v(String tag, Throwable tr, String message, Object... objs) {
        log.v(tag, tr, String.format(message, objs));
    }

    /**
     * Output a debug message.
     */
    public static void d(String tag, String message, Object... objs) {
        log.d(tag, String.format(message, objs));

    }

    /**
     * Output a debug message with exception.
     */
    public static void d(String tag, Throwable tr, String message, Object... objs) {
        log.d(tag, tr, String.format(message, objs));
    }

    /**
     * Output a information message.
     */
    public static void i(String tag, String message, Object... objs) {
        log.i(tag, String.format(message, objs));
    }

    /**
     * Output a information message with exception.
     */
    public static void i(String tag, Throwable tr, String message, Object... objs) {
        log.i(tag, tr, String.format(message, objs));
    }

    /**
     * Output a warning message.
     */
    public static void w(String tag, String message, Object... objs) {
        log.w(tag, String.format(message, objs));
    }

    /**
     * Output a warning message with exception.
     */
    public static void w(String tag, Throwable tr, String message, Object... objs) {
        log.w(tag, tr, String.format(message, objs));
    }

    /**
     * Output a error message.
     */
    public static void e(String tag, String message, Object... objs) {
        log.e(tag, String.format(message, objs));
    }

    /**
     * Output a error message with exception.
     */
    public static void e(String tag, Throwable tr, String message, Object... objs) {
        log.e(tag, tr, String.format(message, objs));
    }

}
