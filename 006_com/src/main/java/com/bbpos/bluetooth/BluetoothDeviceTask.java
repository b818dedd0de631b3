/*
 * Runnable that, when run, calls onDeviceReady with no arguments on DeviceHandler.callback, after
 * copying the device from construction into a local.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;

final class BluetoothDeviceTask
  implements Runnable
{
  private final BluetoothDevice device;

  BluetoothDeviceTask(DeviceHandler handler, BluetoothDevice device)
  {
    this.device = device;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    BluetoothDevice readyDevice = device;
    callback.onDeviceReady();
  }
}
