/*
 * Runnable whose run copies DeviceHandler.callback into a local only if it is a
 * DefaultDeviceCallback.
 */
package com.bbpos.bluetooth;

final class DeviceCheckTask
  implements Runnable
{
  DeviceCheckTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    if ((DeviceHandler.callback instanceof DefaultDeviceCallback)) {
      DeviceCallback callback = DeviceHandler.callback;
    }
  }
}
