/*
 * Runnable that keeps a table from construction; when run, it reads DeviceHandler.callback and
 * copies the table into a local.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class HashtableStubTask
  implements Runnable
{
  private final Hashtable table;

  HashtableStubTask(DeviceHandler handler, Hashtable table)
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
