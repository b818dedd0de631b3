/*
 * Runnable that passes the flag given at construction to DeviceHandler.callback.setEnabled when
 * run.
 */
package com.bbpos.bluetooth;

final class SetEnabledTask
  implements Runnable
{
  private final boolean active;

  SetEnabledTask(DeviceHandler handler, boolean active)
  {
    this.active = active;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.setEnabled(active);
  }
}
