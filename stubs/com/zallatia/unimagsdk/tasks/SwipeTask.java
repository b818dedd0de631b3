/*
 * Stand-in (stubs/): waits for a swipe for UniMagManager (007) and hands the card data the reader
 * sent to the app, or tells it the swipe timed out.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;

public class SwipeTask extends Task {
    private final double timeoutSec;

    public SwipeTask(UniMagManager manager, double timeoutSec) {
        super(manager, UniMagManager.TaskType.Swipe);
        this.timeoutSec = timeoutSec;
    }

    @Override
    protected Runnable work() throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (timeoutSec * 1000);
        while (!cancelled && System.currentTimeMillis() < end) {
            final byte[] data = manager.getIntern_IOManager().receive(100);
            if (data != null)
                return () -> manager.getIntern_uniMagReaderMsg().onReceiveMsgCardData((byte) 0, data);
        }
        return () -> manager.getIntern_uniMagReaderMsg().onReceiveMsgTimeout("Timeout: swipe card again");
    }
}
