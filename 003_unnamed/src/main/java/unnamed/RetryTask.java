/*
 * Retry step started by scheduleRetry. It cancels the timer, then resends the outstanding packet
 * through sendPacket up to four times, each resend arming a new timer. After that it reports entry
 * status false for primary 126, or TIMEOUT otherwise, and calls resetCurrent. With no outstanding
 * packet it reports nothing.
 */
package unnamed;

final class RetryTask implements Runnable {
        private BluetoothLink link;

        RetryTask(BluetoothLink link) {
            this.link = link;
        }

        public final void run() {
            this.link.cancelTimeout();
            if(this.link.retryCount < 4) {
                ++this.link.retryCount;
                if(this.link.currentPacket != null) {
                    this.link.sendPacket(this.link.currentPacket);
                    return;
                }
            } else if(this.link.currentPacket != null) {
                if(this.link.currentPacket.getPrimary() == 126) {
                    WisePadController.notifyEntryStatus(false);
                } else {
                    WisePadController.notifyErrorCode(ErrorCode.TIMEOUT, "");
                }

                this.link.resetCurrent();
            }

        }
    }
