package com.norrator.base;

import android.util.Log;

/**
 * Debug and info calls are dropped. Warnings and errors go to android.util.Log with the tag
 * prefixed, so "Net" and "timeout" log "Net.timeout".
 */
public abstract class Logger {

  public static void debug(String tag, String msg) {}

  public static void info(String tag, String msg) {}

  public static void warning(String tag, String msg) {
    Log.w(tag, tag + "." + msg);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, tag + "." + msg);
  }

  public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
    Log.e(tag, tag + "." + msg, throwable);
  }
}
