/*
 * Runnable that passes the table given at construction to DeviceHandler.callback.onTableUpdate,
 * reading the callback when run.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class HashtableSendTask
  implements Runnable
{
  private final Hashtable table;

  HashtableSendTask(DeviceHandler handler, Hashtable table)
  {
    this.table = table;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onTableUpdate(table);
  }
}
