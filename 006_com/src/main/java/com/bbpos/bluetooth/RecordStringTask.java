/*
 * Runnable that passes the record and text given at construction to
 * DeviceHandler.callback.onRecordText, reading the callback when run.
 */
package com.bbpos.bluetooth;

final class RecordStringTask
  implements Runnable
{
  private final RecordItem row;
  private final String text;

  RecordStringTask(DeviceHandler handler, RecordItem row, String text)
  {
    this.row = row;
    this.text = text;
  }
  
  @Override
  public final void run()
  {
    DeviceHandler.callback.onRecordText(row, text);
  }
}
