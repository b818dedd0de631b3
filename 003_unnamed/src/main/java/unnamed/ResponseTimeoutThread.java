/*
 * Runs when a response wait expires and chooses between resending the saved frame and giving up.
 * Each retry puts a fresh copy of this thread in owner.timeoutThread, starts it, and calls
 * Connection.resend, counting attempts in owner.retryCount. Setting stopped before both sleeps end
 * suppresses all action.
 */
package unnamed;

final class ResponseTimeoutThread extends Thread {
	boolean				stopped	= false;
	byte[]				data;
	int					timeout;
	int					extraDelay	= 0;
	private Connection	owner;

	public ResponseTimeoutThread(final Connection owner, final byte[] data,
			int timeout) {
		super();
		this.owner = owner;
		// Extended timeouts override the caller's value: 6000 ms, or 60000 ms when long timeouts
		// are also on.
		if (Connection.extendedTimeouts) {
			timeout = 6000;
			if (Connection.longTimeouts) timeout = 60000;
		}
		this.data = data;
		this.timeout = timeout;
	}

	@Override
	public final void run() {
		// A zero timeout reports an UNKNOWN error at once instead of waiting.
		if (this.timeout == 0) {
			this.owner.terminal.reportError(ErrorCode.UNKNOWN, "");
			return;
		}
		try {
			Thread.sleep(this.timeout);
		} catch (final InterruptedException e) {
		}

		if (this.extraDelay > 0) {
			try {
				Thread.sleep(this.extraDelay);
			} catch (final InterruptedException e) {
			}
		}
		if (this.stopped) return;
		// During an active reader session, only the two listed versions get a single retry.
		// Otherwise, waiters on responseLock are woken and the session finishes as failed.
		if (ReaderSession.active) {
			if ((this.owner.retryCount <= 0)
					&& (Terminal.version.equalsIgnoreCase("9.00.13.21") || Terminal.version
							.equalsIgnoreCase("9.00.12.20"))) {
				this.owner.retryCount++;
				this.owner.timeoutThread = new ResponseTimeoutThread(
						this.owner, this.data, this.timeout);
				this.owner.timeoutThread.start();
				Connection.resend(this.owner, this.data);
				return;
			}
			if (!this.owner.blocking) synchronized (this.owner.responseLock) {
				this.owner.responseLock.notify();
			}
			ReaderSession.finish(false);
			return;
		}
		// Non-audio terminals retry while retryCount is below 4, toggling boost on audio links.
		// After that, TIMEOUT is reported and waiters on both locks are woken.
		if (!Terminal.usesAudio) {
			if (this.owner.retryCount < 4) {
				if (this.owner.mode == LinkType.AUDIO)
					((AudioLink) this.owner.audioSender).toggleBoost();
				this.owner.retryCount++;
				this.owner.timeoutThread = new ResponseTimeoutThread(
						this.owner, this.data, this.timeout);
				this.owner.timeoutThread.start();
				Connection.resend(this.owner, this.data);
				return;
			}
			this.owner.terminal
					.logMessage("timeout data: " + HexUtil.toHex(this.data));
			if (this.owner.mode == LinkType.AUDIO) this.owner.closeAudio();
			// stop trying
			this.owner.terminal.reportError(ErrorCode.TIMEOUT, "");
			if (!this.owner.blocking) synchronized (this.owner.responseLock) {
				this.owner.responseLock.notify();
			}
			synchronized (this.owner.queueLock) {
				this.owner.queueLock.notify();
			}

			return;
		}
		// Audio terminals get one retry; after it the terminal is marked inactive without an error
		// report.
		if (this.owner.retryCount <= 0) {
			// only one retry here
			if (this.owner.mode == LinkType.AUDIO) ((AudioLink) this.owner.audioSender)
					.toggleBoost();
			this.owner.retryCount++;
			this.owner.timeoutThread = new ResponseTimeoutThread(this.owner,
					this.data, this.timeout);
			this.owner.timeoutThread.start();
			Connection.resend(this.owner, this.data);
			return;
		}
		this.owner.terminal.setActive(false);
		if (!this.owner.blocking) synchronized (this.owner.responseLock) {
			this.owner.responseLock.notify();
		}

	}
}
