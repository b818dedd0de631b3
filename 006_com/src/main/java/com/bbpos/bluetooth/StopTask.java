/*
 * Runnable that calls onStop on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class StopTask
  implements Runnable
{
  StopTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onStop();
  }
}
