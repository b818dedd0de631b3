/*
 * Runnable that passes the flag given at construction to DeviceHandler.callback.setActive when
 * run.
 */
package com.bbpos.bluetooth;

final class SetActiveTask
  implements Runnable
{
  private final boolean active;

  SetActiveTask(DeviceHandler handler, boolean active)
  {
    this.active = active;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.setActive(active);
  }
}
