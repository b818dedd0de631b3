/*
 * Tracks one reader link at a time, a classic socket link (BTV2) or a GATT link (BTV4), in the
 * state field and hands each change to the ReaderCore callback. A connect method runs only from
 * IDLE; otherwise it reports ILLEGAL_STATE and changes nothing. A disconnect method acts only in
 * its own connected state, then returns to IDLE and notifies the callback. The classic path also
 * owns a broadcast receiver, registered on connect and unregistered on disconnect, while
 * createGattCallback builds a PacketCodec of the kind connectBtv4 takes.
 */
package com.bbpos.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.UUID;

final class BluetoothConnector {
	protected static final UUID characteristicUuid;
	private BroadcastReceiver receiver;
	/**
	 * Starts IDLE; since each disconnect only acts in its matching state, a repeated or mismatched
	 * disconnect call does nothing.
	 */
	ConnectionState state = ConnectionState.IDLE;
	private Context context;
	BluetoothDevice device;
    ReaderCore callback;
	BluetoothAdapter adapter;
    private PacketCodec gattCallback;
	private PacketStream pipe;

	static final Object lock = new Object();

    static {
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        characteristicUuid = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }

    protected BluetoothConnector(final Context context, final ReaderCore callback) {
        this.context = context;
        this.callback = callback;
        // getDefaultAdapter() returns null when the device has no Bluetooth hardware.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }
    protected final void connectBtv2(final BluetoothDevice device, final BluetoothSocket bluetoothSocket) {
        // A second connect while any link is up is rejected with an empty message, leaving state
        // and device as they were.
        if (this.state != ConnectionState.IDLE) {
            this.callback.reportError(ErrorCode.ILLEGAL_STATE,"");
            return;
        }
        this.state = ConnectionState.CONNECTED_BTV2;
        this.device = device;
        // Drops a receiver left from an earlier connection so the context does not hold two;
        // unregistering one that is no longer registered throws, and that is ignored.
        if (this.receiver != null) {
            try {
                this.context.unregisterReceiver(this.receiver);
            }
            catch (Exception ex) {}
        }
        this.receiver = new BluetoothEventReceiver(this);
        // The same receiver is registered once per action, so it hears device-found,
        // discovery-finished, bond-state and ACL-disconnect broadcasts.
        final IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
        this.context.registerReceiver(this.receiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        this.context.registerReceiver(this.receiver, intentFilter2);
        final IntentFilter intentFilter3 = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.context.registerReceiver(this.receiver, intentFilter3);
        final IntentFilter intentFilter4 = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
        this.context.registerReceiver(this.receiver, intentFilter4);
        // The callback runs only after state and receiver are set, so it already sees
        // CONNECTED_BTV2.
        this.callback.onBtv2Connected(bluetoothSocket, false);
    }
	protected final void disconnectBtv2() {
        if (this.state == ConnectionState.CONNECTED_BTV2) {
            // State goes back to IDLE before the receiver is removed and the callback runs, so a
            // connect issued from the callback is accepted.
            this.state = ConnectionState.IDLE;
            if (this.receiver != null) {
                try {
                    this.context.unregisterReceiver(this.receiver);
                }
                catch (Exception ex) {}
            }
            this.callback.onBtv2Disconnected();
        }
    }
    /**
     * Unlike connectBtv2, it registers no receiver and stores no device; all four arguments go
     * straight to startBtv4 with the flag set to false.
     */
    @SuppressLint({ "NewApi" })
    protected final void connectBtv4(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final PacketCodec gattCallback, final Object o) {
        if (this.state == ConnectionState.IDLE) {
            this.state = ConnectionState.CONNECTED_BTV4;
            this.callback.startBtv4(bluetoothGatt, bluetoothGattCharacteristic, gattCallback, false, o);
        }
        else {
            this.callback.reportError(ErrorCode.ILLEGAL_STATE,"");
        }
    }
    @SuppressLint({ "NewApi" })
    protected final void disconnectBtv4() {
        if (this.state == ConnectionState.CONNECTED_BTV4) {
            this.state = ConnectionState.IDLE;
            this.callback.onBtv4Disconnected();
        }
    }
    /**
     * Each call replaces the stored stream and codec with new ones; on any exception it reports
     * FAIL_TO_START_BTV4 and returns null, which callers must check before calling connectBtv4.
     */
    @SuppressLint({ "NewApi" })
    protected final PacketCodec createGattCallback() {
        try {
            this.pipe = new PacketStream();
            this.gattCallback = new PacketCodec(this.pipe);
            return this.gattCallback;
        }
        catch (Exception ex) {
            this.callback.reportError(ErrorCode.FAIL_TO_START_BTV4,"");
            return null;
        }
    }

}
