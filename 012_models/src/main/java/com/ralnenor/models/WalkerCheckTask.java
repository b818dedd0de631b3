/*
 * Runs once, posted by Reader 1200 ms after a walker opens, and either starts the walker check or
 * lets Reader move on to another type.
 */
package com.ralnenor.models;

import sdk.util.logging.Logger;

final class WalkerCheckTask implements Runnable {
    private Reader reader;

    WalkerCheckTask(Reader aReader) {
        reader = aReader;
    }

    @Override
    public final void run() {
        // A newer attempt may have destroyed the walker in the meantime, so null counts as not
        // connected.
        if (reader.walkerReader == null || !reader.walkerReader.isAvailable()) {
            Logger.log("Walker not connected...");
            reader.retryConnection();
        } else {
            Logger.log("Checking walker...");
            reader.walkerReader.check();
        }
    }
}
