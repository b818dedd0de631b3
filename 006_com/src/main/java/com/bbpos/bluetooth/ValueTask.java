/*
 * Runnable that passes the input source given at construction to
 * DeviceHandler.callback.onInputSource when run.
 */
package com.bbpos.bluetooth;

final class ValueTask
  implements Runnable
{
  private final InputSource source;

  ValueTask(DeviceHandler handler, InputSource source)
  {
    this.source = source;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onInputSource(source);
  }
}
