/*
 * Runnable that keeps an int code; run copies the callback and code into locals only when the
 * callback is a DefaultDeviceCallback.
 */
package com.bbpos.bluetooth;

final class IntCodeTask
  implements Runnable
{
  private final int code;

  IntCodeTask(DeviceHandler handler, int code)
  {
    this.code = code;
  }
  
  @Override
  public final void run()
  {
    if ((DeviceHandler.callback instanceof DefaultDeviceCallback)) {
      DeviceCallback callback = DeviceHandler.callback;
      int value = code;
    }
  }
}
