/*
 * Drains a FIFO of byte arrays queued by BluetoothLink.writeBytes and writes them to the BLE
 * characteristic on its own thread, only on API level 18 or later. It waits on writeLock while the
 * queue is empty and link.running holds. With singleChunkWrite, each array goes out in one write
 * and the thread waits on writeLock again before taking the next. Otherwise arrays are split into
 * writes of at most 18 bytes, 2 ms apart.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class WriteThread extends Thread {
        /**
         * A synchronized list, because writeBytes adds from other threads while this thread
         * removes.
         */
        List queue = Collections.synchronizedList(new ArrayList());
        private BluetoothLink link;

        WriteThread(BluetoothLink link) {
            this.link = link;
        }

        @SuppressLint({"NewApi"})
        public final void run() {
            if(Build.VERSION.SDK_INT >= 18) {
                while(this.link.running) {
                    // Wait until data is queued or the link stops
                    synchronized(BluetoothLink.writeLock) {
                        // Both conditions are checked again after every wakeup, so a notify
                        // without queued data waits again.
                        while(this.queue.size() <= 0 && this.link.running) {
                            try {
                                BluetoothLink.writeLock.wait();
                            } catch (InterruptedException e) {
                                ;
                            }
                        }
                    }

                    if(this.link.running) {
                        byte[] data = (byte[])this.queue.remove(0);
                        if(this.link.singleChunkWrite) {
                            // Holding writeLock across the write and the wait means the next array
                            // is written only after writeLock is notified again.
                            synchronized(BluetoothLink.writeLock) {
                                this.link.characteristic.setValue(data);
                                this.link.gatt.writeCharacteristic(this.link.characteristic);
                                try {
                                    BluetoothLink.writeLock.wait();
                                } catch (InterruptedException e) {
                                    ;
                                }
                                continue;
                            }
                        }

                        // Send in chunks of at most 18 bytes
                        for(int offset = 0; offset < data.length; offset += 18) {
                            // Example: 40 bytes go out as writes of 18, 18 and 4 bytes.
                            byte[] chunk = new byte[Math.min(18, data.length - offset)];
                            System.arraycopy(data, offset, chunk, 0, chunk.length);
                            this.link.characteristic.setValue(chunk);
                            this.link.gatt.writeCharacteristic(this.link.characteristic);

                            try {
                                Thread.sleep(2L);
                            } catch (InterruptedException e) {
                                ;
                            }
                        }
                    }
                }
            }
        }
    }
