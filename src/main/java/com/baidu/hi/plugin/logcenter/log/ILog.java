package com.baidu.hi.plugin.logcenter.log;

/** A log sink taking lines at the android.util.Log levels. */
public interface ILog {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable e);
}
