package com.bbpos.comm;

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

/**
 * Internal component used by {@link DeviceController}.
 * Manages Bluetooth device connections.
 */
final class BluetoothScanner {

    static final Object BLE_DEVICE_LOCK = new Object();

    BluetoothDevice device;
    BluetoothState state;
    private Context context;
    BluetoothAdapter adapter;
    DeviceController callback;
    private BroadcastReceiver receiver;

    private GattCallbackHandler gattCallback;
    protected static final UUID BTV4_SERVICE_UUID;
    private BluetoothGattClient gattClient;

    static {
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        BTV4_SERVICE_UUID = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Creates a scanner bound to {@code ctx}.
     * Initializes the Bluetooth adapter and resets internal state to {@link BluetoothState#IDLE}.
     */
    protected BluetoothScanner(Context ctx, DeviceController host) {
        // Both connect methods require IDLE, so every scanner starts there.
        this.state = BluetoothState.IDLE;
        this.context = ctx;
        this.callback = host;
        // getDefaultAdapter returns null on hardware without Bluetooth, so adapter may be null.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Attaches a connected BT v2 socket and registers the Bluetooth broadcast receiver.
     * Reports {@code ILLEGAL_STATE} unless the scanner is idle.
     *
     * @param btDevice the remote Bluetooth device
     * @param socket   the connected BluetoothSocket
     */
    protected final void connectBtv2(BluetoothDevice btDevice, BluetoothSocket socket) {
        // Connecting from any state other than IDLE reports ILLEGAL_STATE with an empty message
        // and changes nothing.
        if (this.state != BluetoothState.IDLE) {
            this.callback.notifyErrorCode(CommandError.ILLEGAL_STATE, "");
            return;
        }
        this.state = BluetoothState.CONNECTED_BTV2;
        this.device = btDevice;

        // A leftover receiver is dropped first. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is swallowed here.
        if (this.receiver != null) {
            try { this.context.unregisterReceiver(this.receiver); } catch (Exception e) {}
        }
        this.receiver = new BluetoothScanReceiver(this);
        // One receiver instance is registered once per action, so it gets found,
        // discovery-finished, bond-change and ACL-disconnect broadcasts.
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(this.receiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(this.receiver, finishedFilter);
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.context.registerReceiver(this.receiver, bondFilter);
        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.context.registerReceiver(this.receiver, aclDisconnectedFilter);

        callback.connectBluetoothSocket(socket, false);
    }

    /** Tears down the active BT classic v2 socket and returns to IDLE. */
    protected final void disconnectBtv2() {
        // This does nothing unless a v2 link is active, so a repeated call has no effect.
        if (this.state != BluetoothState.CONNECTED_BTV2) { return; }
        this.state = BluetoothState.IDLE;
        // The field keeps the unregistered receiver; the next connectBtv2 tries to unregister it
        // again and swallows the error.
        if (this.receiver != null) {
            try { this.context.unregisterReceiver(this.receiver); } catch (Exception e) {}
        }
        callback.disconnectBluetooth2();
    }

    /** Creates the BLE v4 GATT client; reports {@code FAIL_TO_START_BTV4} and returns null if that fails. */
    @SuppressLint("NewApi") protected final BluetoothGattClient startBtv4() {
        // Neither the state is checked nor changed here. Each call replaces the previous callback
        // handler and client.
        try {
            this.gattCallback = new GattCallbackHandler();
            this.gattClient = new BluetoothGattClient(gattCallback);
            return this.gattClient;
        } catch (Exception e) {
            callback.notifyErrorCode(CommandError.FAIL_TO_START_BTV4, "");
            return null;
        }
    }

    /** Attaches an already-connected BLE GATT to the controller. */
    @SuppressLint("NewApi") protected final void connectBtv4(BluetoothGatt gatt, BluetoothGattCharacteristic modemChar, BluetoothGattClient client, Object extra) {
        // Same IDLE rule as connectBtv2. No broadcast receiver is registered for v4.
        if (this.state != BluetoothState.IDLE) {
            this.callback.notifyErrorCode(CommandError.ILLEGAL_STATE, "");
            return;
        }
        this.state = BluetoothState.CONNECTED_BTV4;
        callback.connectBleGatt(gatt, modemChar, client, false, extra);
    }

    /** Tears down the active BT v4 connection and returns to IDLE. */
    @SuppressLint("NewApi") protected final void disconnectBtv4() {
        // This does nothing unless a v4 link is active.
        if (this.state != BluetoothState.CONNECTED_BTV4) { return; }
        this.state = BluetoothState.IDLE;
        callback.disconnectBluetooth4();
    }
}
