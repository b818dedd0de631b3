/*
 * Writes data to one Bluetooth GATT characteristic; send is synchronized, so sends on one instance
 * never interleave. On the ack characteristic it makes one write and waits on the shared lock. On
 * any other characteristic it splits the data into 18-byte writes spaced 50 ms apart.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class GattSender extends DataSender {
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private Object lock;
    protected GattSender(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.lock = lock;
    }
    @Override
    @SuppressLint("NewApi")
    protected final synchronized void send(byte[] data) {
        if (characteristic.getUuid().equals(BleConstants.ACK_CHARACTERISTIC_UUID)){
            // block until another thread notifies the lock
            synchronized (lock) {
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else {
            int ByteRate = 18;
            byte[] firstdata = new byte[ByteRate];
            // The step is the length of the chunk just sent; 40 bytes go out as 18, 18 and 4, and
            // empty data writes nothing.
            for(int piece = 0; piece < data.length; piece += firstdata.length) {

                firstdata = new byte[Math.min(ByteRate, data.length - piece)];
                System.arraycopy(data, piece, firstdata, 0, firstdata.length);
                characteristic.setValue(firstdata);
                gatt.writeCharacteristic(characteristic);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
            }
        }
    }
}
