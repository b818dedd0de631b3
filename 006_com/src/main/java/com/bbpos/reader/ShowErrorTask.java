/*
 * Runnable that carries an ErrorCode and a message and, when run, passes both unchanged to the
 * reader listener's onFailure.
 */
package com.bbpos.reader;

final class ShowErrorTask implements Runnable {
    private final ErrorCode error;
    private final String message;
    private ReaderCore reader;

    ShowErrorTask(final ReaderCore reader, final ErrorCode error, final String message) {
        this.reader = reader;
        this.error = error;
        this.message = message;
    }
    
    public void run() {
        this.reader.listener.onFailure(this.error, this.message);
    }
}
