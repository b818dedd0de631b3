/*
 * Writes outgoing bytes to a Bluetooth GATT characteristic, one send at a time per instance. A
 * characteristic with the confirmed-write UUID gets the whole array in one write, followed by a
 * wait on the shared lock; any other characteristic gets 18-byte chunks 50 ms apart.
 */
package com.ralnenor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class GattSender extends DataSender {
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;
	
	protected GattSender(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		super();
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
	}

	@SuppressLint("NewApi")
	@Override
	protected final synchronized void send(byte[] data) {
		if (this.characteristic.getUuid().equals(GattUuids.confirmedWriteUuid)) {
			synchronized (this.lock) {
				this.characteristic.setValue(data);
				this.gatt.writeCharacteristic(this.characteristic);
				try {
					// Blocks until another thread calls notify on this lock; notify needs the
					// monitor, so it cannot land before this wait releases it.
					this.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return;
		}
		
		int offset = 0;
		while (offset < data.length) {
			
			// 40 bytes, for instance, go out as 18, 18 and 4.
			byte[] buffer = new byte[Math.min(18, data.length - offset)];
			System.arraycopy(data, offset, buffer, 0, buffer.length);
			this.characteristic.setValue(buffer);
			this.gatt.writeCharacteristic(characteristic);
			
			offset += 18;
			try {
			    Thread.sleep(50);
			} catch (InterruptedException e) {
			    // Ignore
			}
		}
	}

	@Override
	protected final void reset() {
		// Nothing to reset
	}
}
