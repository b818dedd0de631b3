package unnamed;

import com.ralnenor.models.BluetoothReader;

import java.util.TimerTask;

public final
class ReaderPollTask extends TimerTask
{
  int lastCount = 0;
  final BluetoothReader reader;

  public ReaderPollTask(BluetoothReader paramBluetoothReader)
  {
    super();
    reader = paramBluetoothReader;
  }

  // Reports inactivity when the reader's count has not changed since the previous run.
  @Override
  public final void run()
  {
    // An unchanged count since the last run means no activity, so inactivity is reported and the
    // stored count stays as it is.
    if(this.lastCount == BluetoothReader.getActivityCount( this.reader )) {
        BluetoothReader.handleInactivity(this.reader);
    } else {
        this.lastCount = BluetoothReader.getActivityCount( this.reader );
    }
  }
}
