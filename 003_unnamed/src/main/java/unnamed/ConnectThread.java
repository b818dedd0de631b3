/*
 * Runs the blocking classic-socket connect off the caller's thread after stopping discovery. On
 * failure it resets the mode, releases the link and reports FAIL_TO_START_BTV2. Otherwise it hands
 * the socket to connectSocket only if the link is still in state 4, and closes it in any other
 * state. Either way it clears link.connectThread under CONNECT_LOCK.
 */
package unnamed;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class ConnectThread extends Thread {
        private BluetoothLink link;

        public final void run() {
            if(this.link.adapter.isDiscovering()) {
                this.link.adapter.cancelDiscovery();
            }

            BluetoothSocket btSocket;
            try {
                btSocket = null;
                btSocket.connect();
            } catch (Exception e) {
                WisePadController.setMode(ChipMode.NONE);
                this.link.release();
                this.link.pendingDevice = null;
                WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, "");
                synchronized(BluetoothLink.CONNECT_LOCK) {
                    this.link.connectThread = null;
                    return;
                }
            }

            synchronized(BluetoothLink.CONNECT_LOCK) {
                this.link.connectThread = null;
            }

            if(this.link.state == 4) {
                this.link.connectSocket(btSocket);
            } else {
                try {
                    btSocket.close();
                } catch (IOException e) {
                    ;
                }

            }
        }
    }
