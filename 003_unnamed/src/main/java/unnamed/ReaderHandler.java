/*
 * Dispatches reader status messages to the BluetoothReader's listener. Each message code selects
 * one listener method: code 4 also carries the swiped Card, and code 2 also clears the static
 * serial number. If the reader has already been collected when a message arrives, the message is
 * dropped without effect.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.ralnenor.models.BluetoothReader;
import com.ralnenor.models.Card;

import java.lang.ref.WeakReference;

public final
class ReaderHandler
  extends Handler
{
  /**
   * Held weakly so a queued message does not keep the reader alive.
   */
  private final WeakReference readerRef;

  public ReaderHandler(BluetoothReader paramBluetoothReader)
  {
    this.readerRef = new WeakReference(paramBluetoothReader);
  }

  @Override
  public final void handleMessage(Message paramMessage)
  {
    BluetoothReader localBluetoothReader = (BluetoothReader)this.readerRef.get();
    if (localBluetoothReader != null)
    {
      // Every message is logged first, including the ones that then throw.
      ValvoNixLogger.log("handleMessage: " + paramMessage.what + " : " + paramMessage.toString());
      // Code map: 0 connecting, 1 connected, 2 disconnected, 4 card response, 5 swipe failed, 6
      // swipe timeout, 7 not supported, 8 timeout, 12 connection error, 13 not found, 14 reset.
      switch (paramMessage.what)
      {
      // Codes 3, 9, 10, 11 and any unlisted code throw AssertionError, which propagates out of
      // handleMessage on the handler's thread.
      case 3: 
      case 9: 
      case 10: 
      case 11: 
      default: 
        ValvoNixLogger.log("Reader throws Unknown handler");
        throw new AssertionError("Unknown handler message received: " + paramMessage.what);
      case 2: 
        ValvoNixLogger.log("Reader calls readerIsDisconnected");
        BluetoothReader.getReaderListener(localBluetoothReader).readerIsDisconnected();
        // Cleared after the listener call, so the listener still sees the old serial number.
        BluetoothReader.serialNumber = "";
        return;
      case 1: 
        ValvoNixLogger.log("Reader calls readerIsAttached");
        BluetoothReader.getReaderListener(localBluetoothReader).readerIsConnected();
        return;
      case 13: 
        ValvoNixLogger.log("Reader calls deviceNotFound");
        BluetoothReader.getReaderListener(localBluetoothReader).deviceNotFound();
        return;
      case 12: 
        ValvoNixLogger.log("Reader calls readerConnectionError");
        BluetoothReader.getReaderListener(localBluetoothReader).readerConnectionError();
        return;
      case 0: 
        ValvoNixLogger.log("Reader calls readerIsConnecting");
        BluetoothReader.getReaderListener(localBluetoothReader).readerIsConnecting();
        return;
      case 7: 
        ValvoNixLogger.log("Reader calls deviceNotSupported");
        BluetoothReader.getReaderListener(localBluetoothReader).deviceNotSupported();
        return;
      case 14: 
        ValvoNixLogger.log("Reader calls readerReset");
        BluetoothReader.getReaderListener(localBluetoothReader).readerReset();
        return;
      case 4: 
        // The sender must set obj to a Card; any other type fails this cast with
        // ClassCastException.
        Card localCard = (Card)paramMessage.obj;
        ValvoNixLogger.log("Reader calls readerCardResponse");
        BluetoothReader.getReaderListener(localBluetoothReader).readerCardResponse(localCard);
        return;
      case 5: 
        ValvoNixLogger.log("Reader calls deviceSwipeFailed");
        BluetoothReader.getReaderListener(localBluetoothReader).deviceSwipeFailed();
        return;
      case 6: 
        ValvoNixLogger.log("Reader calls deviceSwipeTimeout");
        BluetoothReader.getReaderListener(localBluetoothReader).deviceSwipeTimeout();
        return;
      case 8: 
        ValvoNixLogger.log("Reader calls readerTimeout");
        BluetoothReader.getReaderListener(localBluetoothReader).readerTimeout();
        return;
      }
    }
  }
}
