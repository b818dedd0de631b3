/*
 * Posted by CardReader.notifyStatus; when run, it calls onCancel on the shared listener without
 * passing the stored text.
 */
package com.dalravik.calibrate;

final class StringTask implements Runnable
{
    private final String text;
    
    StringTask(final String text) {
        super();
        this.text = text;
    }
    
    @Override
    public final void run() {
        CardReader.listener.onCancel();
    }
}
