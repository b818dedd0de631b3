/*
 * Waits one second after connectSocket, then resends the fixed opening frame through writeBytes if
 * handleData has not yet seen a reply.
 */
package unnamed;

final class InitTask implements Runnable {
        private BluetoothLink link;

        InitTask(BluetoothLink link) {
            this.link = link;
        }

        public final void run() {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                ;
            }

            if(this.link.awaitingModeReply) {
                this.link.writeBytes(HexUtil.fromHex("5507003F0000000101B8"));
            }

        }
    }
