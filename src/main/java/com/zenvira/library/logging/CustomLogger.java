package com.zenvira.library.logging;

/**
 * A log target that com.zenvira.library.Log forwards every line to, after logcat.
 */
public interface CustomLogger {

    void a(String tag, String message);

    void d(String tag, String message);

    void e(String tag, String message);

    void i(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message, Throwable e);
}
