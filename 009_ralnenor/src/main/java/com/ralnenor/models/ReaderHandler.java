/*
 * Turns the numbered messages posted by CardReader into ValvoNixDeviceHandler callbacks on the
 * looper passed in, which CardReader sets to the main looper. Codes 0 to 7 each map to one
 * callback, and each callback is skipped when no device handler is set. Code 1 also calls the
 * reader's e() method, and code 2 clears the shared serial number, whether or not a device handler
 * is set.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ReaderHandler extends Handler
{
  private CardReader cardReader;

  ReaderHandler(CardReader cardReader, Looper looper)
  {
    super(looper);
    this.cardReader = cardReader;
  }

  public final void handleMessage(Message message)
  {
    switch (message.what) {
    case 0:
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.readerIsConnecting();
      break;
    case 1:
      if (this.cardReader.deviceHandler != null) {
        this.cardReader.deviceHandler.readerIsAttached();
      }
      // Runs even when deviceHandler is null, so attaching always leads to reader.e().
      this.cardReader.reader.e();
      break;
    case 2:
      if (this.cardReader.deviceHandler != null) {
        this.cardReader.deviceHandler.readerIsDisconnected();
      }
      CardReader.serialNumber = "";
      break;
    case 3:
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.deviceBeginSwipe();
      break;
    case 4:
      // For code 4 the parsed Card travels in message.obj. CardReader sends a failed parse as code
      // 5, which carries no object.
      Card card = (Card)message.obj;
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.deviceSwipeCompleted(card);
      break;
    case 5:
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.deviceSwipeFailed();
      break;
    case 6:
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.deviceSwipeTimeout();
      break;
    case 7:
      if (this.cardReader.deviceHandler != null)
        this.cardReader.deviceHandler.deviceNotSupported();
      break;
    default:
      // Only codes 0 to 7 are posted by CardReader, so any other code fails immediately instead of
      // being ignored.
      throw new AssertionError("Unknown handler message received: " + message.what);
    }
  }
}
