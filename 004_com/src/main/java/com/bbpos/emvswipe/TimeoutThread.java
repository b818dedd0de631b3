/*
 * One-shot timer for a sent command. It sleeps 1000 ms, or 2000 in legacy mode, or 1500 for a
 * payload over 200 bytes. Then, unless cancelled, it either re-queues the command with volume
 * boost toggled or gives up by waking DeviceCallback.lock, posting an event, and clearing the
 * command.
 */
package com.bbpos.emvswipe;

final class TimeoutThread extends Thread {
		
	private AudioSender owner;
	private DeviceCommand command;
	boolean cancelled = false;
	
	TimeoutThread(AudioSender owner, DeviceCommand command) {
		super();
		this.owner = owner;
		this.command = command;
	}
	
	@Override
	public final void run() {
		int sleepDuration = 1000;
		if (Settings.legacyMode)
			sleepDuration = 2000;
		else if (command.getPayload() != null && command.getPayload().length > 200)
			sleepDuration = 1500;
		
		try { Thread.sleep(sleepDuration); }
		catch (InterruptedException e) { e.printStackTrace(); }
		// cancelled is checked only once, after the sleep; setting it does not interrupt the
		// sleep.
		if ( !cancelled ) {
			if ( owner.waitingForResponse ) {
				if ( owner.retryCount > 0 ) {
					synchronized (DeviceCallback.lock) {
					   DeviceCallback.lock.notify();
					}
					owner.clearCurrentCommand();
				} else {
					// Each resend toggles the boost, so attempts alternate between normal and
					// boosted volume.
					owner.toggleBoostVolume();
					owner.retryCount++;
					owner.queue.add(command);
					synchronized ( owner.queueLock ) {
						owner.queueLock.notify();
					}
				}
			} else {
				if (Settings.legacyMode) {
					owner.clearCurrentCommand();
					synchronized (DeviceCallback.lock) {
					   DeviceCallback.lock.notify();
					}
					// Legacy mode gives up on the first timeout and marks Settings inactive.
					Settings.setActive(false);
				} else if ( owner.retryCount < 4 ) {
					owner.toggleBoostVolume();
					owner.retryCount++;
					owner.queue.add(command);
					synchronized ( owner.queueLock ) {
						owner.queueLock.notify();
					}
				} else {
					// When resends run out: if a PIN is required it posts CRC_ERROR, code 126 gets
					// postFlag(false), and anything else gets TIMEOUT, with code 80 also waking
					// DeviceCallback.lock.
					if (DeviceCallback.pinRequired) {
						owner.listener.postErrorEvent(
							Constants.CRC_ERROR,
							"");
					} else if( owner.currentCommand.getCommandCode() 
							== 126 ) {
						owner.listener.postFlag(false);
					} else {
						if ( owner.currentCommand.getCommandCode() == 
								80 ) {
							synchronized (DeviceCallback.lock) {
								DeviceCallback.lock.notify();
							}
						}
						owner.listener.postErrorEvent(
							Constants.TIMEOUT,
							"");
					}
					owner.clearCurrentCommand();
				}
			}
		}
	}
}
