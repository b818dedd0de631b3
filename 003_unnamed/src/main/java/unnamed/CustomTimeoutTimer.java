/*
 * Enforces a custom timeout on a RamblerReader. Each one-second tick lowers the reader's
 * secondsLeft by one, and when the given duration runs out the reader is stopped and its callback
 * is told the operation is complete.
 */
package unnamed;

import android.os.CountDownTimer;

final
class CustomTimeoutTimer
  extends CountDownTimer
{
  final RamblerReader owner;

  CustomTimeoutTimer(RamblerReader paramRamblerReader, long paramLong)
  {
    super(paramLong, 1000L);
    this.owner = paramRamblerReader;
  }

  public final void onTick(long paramLong)
  {
    RamblerReader localRamblerReader = this.owner;
    localRamblerReader.secondsLeft -= 1;
  }

  public final void onFinish()
  {
    ValvoNixLogger.log("RamblerReader custom timeout");
    this.owner.stop();
    this.owner.callback.onComplete();
  }
}
