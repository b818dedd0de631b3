/*
 * Records one tick on the owning Ticker, then calls its listener's onTick.
 */
package com.ralnenor.models;

final class CounterTask implements Runnable {

	private Ticker owner;
	
	CounterTask(Ticker owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.tickCount++;
		owner.listener.onTick();
	}
}
