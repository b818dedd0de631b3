/*
 * Runnable whose run reads DeviceHandler.callback into a local only when it is a
 * DefaultDeviceCallback.
 */
package com.bbpos.bluetooth;

final class CallbackCheckTask
  implements Runnable
{
  CallbackCheckTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    if ((DeviceHandler.callback instanceof DefaultDeviceCallback)) {
      DeviceCallback callback = DeviceHandler.callback;
    }
  }
}
