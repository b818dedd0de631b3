/*
 * Runnable whose run reads DeviceHandler.callback into a local.
 */
package com.bbpos.bluetooth;

final class NoopTask
  implements Runnable
{
  NoopTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
  }
}
