/*
 * Runnable that passes the list given at construction to the static callback's onListUpdate.
 */
package com.bbpos.bluetooth;

import java.util.ArrayList;

final class ArrayListTask
  implements Runnable
{
  private final ArrayList tables;

  ArrayListTask(DeviceHandler handler, ArrayList tables)
  {
    this.tables = tables;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onListUpdate(tables);
  }
}
