/*
 * When run, asks the Reader's walker reader to check its status if it exists and reports being
 * connected; otherwise it only logs that it is not connected.
 */
package com.ralnenor.models;

import lib.support.utils.CardUtils;

final class WalkerTimeoutTask implements Runnable {

	private Reader reader;

    WalkerTimeoutTask(Reader reader) {
		this.reader = reader;
	}
	
	@Override
	public final void run() {
    	
    	if (reader.walkerReader != null && reader.walkerReader.isConnected()) {
            CardUtils.log("Checking walker...");
            reader.walkerReader.checkStatus();
        } else {
    		CardUtils.log("Walker not connected...");
    	}
	}
}
