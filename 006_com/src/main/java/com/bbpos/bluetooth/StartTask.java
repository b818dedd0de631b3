/*
 * Runnable that calls onStart on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class StartTask
  implements Runnable
{
  StartTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onStart();
  }
}
