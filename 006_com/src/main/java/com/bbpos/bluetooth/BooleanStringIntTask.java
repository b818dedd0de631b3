/*
 * Runnable that stores a flag, two strings and a number at construction; when run, it reads
 * DeviceHandler.callback at that moment and copies the four values into locals.
 */
package com.bbpos.bluetooth;

final class BooleanStringIntTask
  implements Runnable
{
  private final boolean flag;
  private final String first;
  private final String second;
  private final int number;

  BooleanStringIntTask(DeviceHandler handler, boolean flag, String first, String second, int number)
  {
    this.flag = flag;
    this.first = first;
    this.second = second;
    this.number = number;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    boolean flagValue = flag;
    String firstValue = first;
    String secondValue = second;
    int numberValue = number;
  }
}
