/*
 * Runnable that keeps one flag; run reads DeviceHandler.callback and copies the flag into a local.
 */
package com.bbpos.bluetooth;

final class BooleanStubTask
  implements Runnable
{
  private final boolean flag;

  BooleanStubTask(DeviceHandler handler, boolean flag)
  {
    this.flag = flag;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    boolean value = flag;
  }
}
