/*
 * Stand-in (stubs/): sends one command to the connected reader for UniMagManager (007) and hands
 * its answer (null when none came) to the app.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

public class CommandTask extends Task {
    private final byte[] command;
    private final int commandId;

    public CommandTask(UniMagManager manager, byte[] command, int commandId) {
        super(manager, UniMagManager.TaskType.Command);
        this.command = command;
        this.commandId = commandId;
    }

    @Override
    protected Runnable work() {
        final byte[] answer = manager.getIntern_IOManager().sendCommand(command);
        return () -> manager.getIntern_uniMagReaderMsg().onReceiveMsgCommandResult(commandId, answer);
    }
}
