/*
 * Runnable that stores a flag, a text and a number at construction; when run, it reads
 * DeviceHandler.callback and copies the three values into locals.
 */
package com.bbpos.bluetooth;

final class BooleanStringIntStubTask
  implements Runnable
{
  private final boolean flag;
  private final String text;
  private final int number;

  BooleanStringIntStubTask(DeviceHandler handler, boolean flag, String text, int number)
  {
    this.flag = flag;
    this.text = text;
    this.number = number;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    boolean flagValue = flag;
    String msg = text;
    int numberValue = number;
  }
}
