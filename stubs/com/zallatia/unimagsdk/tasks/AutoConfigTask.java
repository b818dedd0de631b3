/*
 * Stand-in (stubs/): auto config for UniMagManager (007). It tries the templates of the reader
 * configuration file in turn until the reader answers under one, reporting progress; that template
 * is the profile found, which the app then connects with.
 */
package com.zallatia.unimagsdk.tasks;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.IOManager;

import java.util.List;

public class AutoConfigTask extends Task {
    private final boolean withCommand;
    private final List<StructConfigParameters> templates;

    public AutoConfigTask(UniMagManager manager, boolean withCommand, List<StructConfigParameters> templates) {
        super(manager, UniMagManager.TaskType.AutoConfig);
        this.withCommand = withCommand;
        this.templates = templates;
    }

    @Override
    protected Runnable work() {
        final uniMagReaderMsg msg = manager.getIntern_uniMagReaderMsg();
        IOManager io = manager.getIntern_IOManager();
        int count = templates == null ? 0 : templates.size();
        for (int i = 0; i < count && !cancelled; i++) {
            final StructConfigParameters template = templates.get(i);
            final int percent = (i + 1) * 100 / count;
            io.setConfig(template);
            post(() -> msg.onReceiveMsgAutoConfigProgress(percent));
            if (!withCommand || IOManager.isAck(io.sendCommand(ConnectTask.CONNECT_COMMAND))) {
                return () -> {
                    msg.onReceiveMsgProfileFound(template);
                    msg.onReceiveMsgAutoConfigFinished();
                };
            }
        }
        io.setConfig(manager.getIntern_StructConfigParameters());
        return () -> msg.onReceiveMsgTimeout("Auto Config found no settings the reader answers");
    }
}
