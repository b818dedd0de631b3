/*
 * Runnable that passes the flag and table from construction to
 * DeviceHandler.callback.onTableResult, reading the callback only when run.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class BooleanHashtableTask
  implements Runnable
{
  private final boolean result;
  private final Hashtable table;

  BooleanHashtableTask(DeviceHandler handler, boolean result, Hashtable table)
  {
    this.result = result;
    this.table = table;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onTableResult(result, this.table);
  }
}
