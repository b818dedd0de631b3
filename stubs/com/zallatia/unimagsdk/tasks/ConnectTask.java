/*
 * Stand-in (stubs/): connects the plugged-in reader for UniMagManager (007). With a command, the
 * reader must answer it under the loaded settings; a reader that does not answer is to be
 * calibrated (auto config). The connection is set once the manager has let the task go, so
 * the app can start the next task as soon as it hears of it.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.IOManager;
import com.zallatia.unimagsdk.io.ToneType;

public class ConnectTask extends Task {
    static final byte[] CONNECT_COMMAND = {0x02, 0x43, 0x03};

    private final boolean withCommand;

    public ConnectTask(UniMagManager manager, boolean withCommand) {
        super(manager, UniMagManager.TaskType.Connect);
        this.withCommand = withCommand;
    }

    @Override
    protected Runnable work() {
        if (withCommand && !IOManager.isAck(manager.getIntern_IOManager().sendCommand(CONNECT_COMMAND)))
            return manager.getIntern_uniMagReaderMsg()::onReceiveMsgToCalibrateReader;
        return () -> manager.cxn_setConnected(ToneType.POWER);
    }
}
