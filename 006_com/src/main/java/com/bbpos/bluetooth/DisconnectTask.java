/*
 * Runnable that calls onDisconnect on DeviceHandler.callback as read at run time.
 */
package com.bbpos.bluetooth;

final class DisconnectTask
  implements Runnable
{
  DisconnectTask(DeviceHandler handler) {}

  @Override
  public final void run()
  {
    DeviceHandler.callback.onDisconnect();
  }
}
