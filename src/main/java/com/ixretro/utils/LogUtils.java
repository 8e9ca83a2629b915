/*
 * Every level and overload here has an empty body, so logging calls made elsewhere produce no
 * output, although callers still build their message strings before the call.
 */
package com.ixretro.utils;

/**
 * Logging facade; all calls are currently no-ops.
 */
public class LogUtils {

     public static void i(String tag, String format, Object... args) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String format, Object... args) {
    }

    public static void d(String tag, String msg) {
   }
    public static void v(String tag, String format, Object... args) {
    }

    public static void v(String tag, String msg) {
    }

    public static void w(String tag, String format, Object... args) {
    }

    public static void w(String tag, String msg) {
    }

    public static void e(String tag, String msg){
    }

    public static void e(String tag, String msg, Throwable e) {
    }

}
