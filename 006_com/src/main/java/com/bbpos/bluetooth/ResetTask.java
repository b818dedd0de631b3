/*
 * Runnable that calls onReset on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class ResetTask
  implements Runnable
{
  ResetTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onReset();
  }
}
