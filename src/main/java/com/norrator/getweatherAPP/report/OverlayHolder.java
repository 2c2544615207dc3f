/*
 * Process-wide holder for one MapNotice; the volatile static field makes a value set on one thread
 * visible to reads on others, and it is null until set.
 */
package com.norrator.getweatherAPP.report;

public final class OverlayHolder {
   private static volatile MapNotice current;
   public static final OverlayHolder instance = new OverlayHolder();

   private OverlayHolder() {
   }

   public final MapNotice getCurrent() {
      return current;
   }

   public final void setCurrent(MapNotice value) {
      current = value;
   }
}
