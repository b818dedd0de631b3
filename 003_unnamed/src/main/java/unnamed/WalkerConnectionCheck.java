/*
 * Runnable that asks a connected walker device to check its status, or tells the reader the walker
 * is not connected when the walker is absent or disconnected.
 */
package unnamed;

import com.ralnenor.models.Reader;

public final
class WalkerConnectionCheck
  implements Runnable
{
  final Reader reader;

  public WalkerConnectionCheck(Reader reader)
  {
    this.reader = reader;
  }

  @Override
  public final void run()
  {
    if ((Reader.getWalker(reader) != null) && (Reader.getWalker(reader).isConnected()))
    {
      ValvoNixLogger.log("Checking walker...");
      Reader.getWalker(reader).checkStatus();
      return;
    }
    ValvoNixLogger.log("Walker not connected...");
    this.reader.handleWalkerNotConnected();
  }
}
