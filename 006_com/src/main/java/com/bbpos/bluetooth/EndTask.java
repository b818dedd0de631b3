/*
 * Runnable that calls onEnd on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class EndTask
  implements Runnable
{
  EndTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onEnd();
  }
}
