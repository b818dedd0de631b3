/*
 * Runnable that passes the record given at construction to DeviceHandler.callback.onRecord when
 * run.
 */
package com.bbpos.bluetooth;

final class RecordSendTask
  implements Runnable
{
  private final RecordItem record;

  RecordSendTask(DeviceHandler handler, RecordItem record)
  {
    this.record = record;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onRecord(record);
  }
}
