/*
 * Calls the link's disconnect on a new thread; handleData starts it for a frame whose first byte
 * is 119.
 */
package unnamed;

final class DisconnectTask implements Runnable {
        private BluetoothLink link;

        DisconnectTask(BluetoothLink link) {
            this.link = link;
        }

        public final void run() {
            this.link.disconnect();
        }
    }
