/*
 * Runnable that keeps a string from construction; run reads DeviceHandler.callback and copies the
 * string into a local.
 */
package com.bbpos.bluetooth;

final class StringStubTask
  implements Runnable
{
  private final String text;

  StringStubTask(DeviceHandler handler, String text)
  {
    this.text = text;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    String value = text;
  }
}
