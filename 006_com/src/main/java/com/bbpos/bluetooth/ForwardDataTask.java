/*
 * Runnable that passes the payload given at construction to DeviceHandler.callback.onPayload when
 * run.
 */
package com.bbpos.bluetooth;

final class ForwardDataTask
  implements Runnable
{
  private final Payload payload;

  ForwardDataTask(DeviceHandler handler, Payload payload)
  {
    this.payload = payload;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onPayload(payload);
  }
}
