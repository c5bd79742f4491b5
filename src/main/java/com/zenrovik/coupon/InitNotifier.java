/*
 * Runnable that passes the init result to the task's handler, and does nothing when that handler
 * is null.
 */
package com.zenrovik.coupon;

public class InitNotifier implements Runnable {
  public final boolean initialized;
  public final SdkInitTask task;

  public InitNotifier(SdkInitTask task, boolean initialized) {
    this.task = task;
    this.initialized = initialized;
  }

  @Override
  public void run() {
    SdkInitializedListener listener = task.handler;
    if (listener != null) {
      listener.onInitialized(initialized);
    }
  }

}
