/*
 * Runnable that calls onFinish on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class FinishTask
  implements Runnable
{
  FinishTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onFinish();
  }
}
