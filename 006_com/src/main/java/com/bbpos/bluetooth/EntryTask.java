/*
 * Runnable that passes the command event given at construction to
 * DeviceHandler.callback.onCommandEvent.
 */
package com.bbpos.bluetooth;

final class EntryTask
  implements Runnable
{
  private final CommandEvent event;

  EntryTask(DeviceHandler handler, CommandEvent event)
  {
    this.event = event;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onCommandEvent(event);
  }
}
