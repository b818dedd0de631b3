/*
 * Runnable that keeps a table from construction; run reads DeviceHandler.callback at that moment
 * and copies the table into a local.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class HashtableStubTask2
  implements Runnable
{
  private final Hashtable table;

  HashtableStubTask2(DeviceHandler handler, Hashtable table)
  {
    this.table = table;
  }
  
  @Override
  public final void run()
  {
    DeviceCallback callback = DeviceHandler.callback;
    Hashtable value = table;
  }
}
