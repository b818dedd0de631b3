/*
 * Runnable that passes the message given at construction to DeviceHandler.callback.onMessage when
 * run.
 */
package com.bbpos.bluetooth;

final class MessageTask
  implements Runnable
{
  private final String message;

  MessageTask(DeviceHandler handler, String message)
  {
    this.message = message;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onMessage(message);
  }
}
