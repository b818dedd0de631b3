/*
 * Tracks one Bluetooth link at a time, either a socket link (BTV2) or a GATT link (BTV4), and
 * passes connect and disconnect requests on to the controller. A connect call goes ahead only from
 * IDLE. From any other state it posts ILLEGAL_STATE and returns. A disconnect call resets to IDLE
 * only from its own connected state. The BTV2 path also registers a broadcast receiver, which its
 * disconnect removes. createGattClient builds a linked pipe pair and returns the reading end.
 */
package unnamed;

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
    
    final static Object lock;
    /**
     * Shared by every instance and set once when the class loads.
     */
    protected final static UUID gattServiceUuid;
    
    static {
        lock = new Object();
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        gattServiceUuid = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }
    
    private Context context;
    BBDeviceController controller;
    BluetoothAdapter adapter;
    private BroadcastReceiver discoveryReceiver;
    /**
     * Starts at IDLE. Within this class it only moves between IDLE, CONNECTED_BTV2 and
     * CONNECTED_BTV4, and nothing here synchronizes access to it.
     */
    ConnectionState state;
    /**
     * Set only by connectBtv2 and not cleared on disconnect, so it keeps the last BTV2 device.
     */
    BluetoothDevice device;
    /**
     * Writing end of the pipe whose reader is gattClient; each createGattClient call replaces
     * both.
     */
    private PipeOutput gattBuffer;
    private PipeInput gattClient;
   
    protected BluetoothConnector(final Context context, final BBDeviceController controller) {
        super();
        this.state = ConnectionState.IDLE;
        this.context = context;
        this.controller = controller;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    protected final void connectBtv2(final BluetoothDevice device, final BluetoothSocket socket) {
        // A second connect of either kind fails with an error event rather than replacing the
        // current link.
        if (this.state != ConnectionState.IDLE) {
            this.controller.postErrorEvent(CommandError.ILLEGAL_STATE, "");
            return;
        }
        this.state = ConnectionState.CONNECTED_BTV2;
        this.device = device;
        // Removes a receiver left over from an earlier connect. Unregistering one that is no
        // longer registered throws IllegalArgumentException, which is swallowed.
        if (this.discoveryReceiver != null) {
            try {
                this.context.unregisterReceiver(this.discoveryReceiver);
            }
            catch (Exception ex) {}
        }
        // One receiver is registered four times with one action each, and a single
        // unregisterReceiver call removes all four.
        this.discoveryReceiver = new DiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        this.context.registerReceiver(this.discoveryReceiver, filter);
        filter = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        this.context.registerReceiver(this.discoveryReceiver, filter);
        filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.context.registerReceiver(this.discoveryReceiver, filter);
        filter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
        this.context.registerReceiver(this.discoveryReceiver, filter);
        // The state and the receiver are in place before the controller gets the socket.
        this.controller.connectBluetooth2(socket);
    }
    
    protected final void disconnectBtv2() {
        // In any other state this does nothing and posts no error.
        if (this.state == ConnectionState.CONNECTED_BTV2) {
            this.state = ConnectionState.IDLE;
            // The field is not nulled, so a later connectBtv2 unregisters it again and ignores the
            // exception.
            if (this.discoveryReceiver != null) {
                try {
                    this.context.unregisterReceiver(this.discoveryReceiver);
                }
                catch (Exception ex) {}
            }
            this.controller.disconnectBluetooth2();
        }
    }
    
    @SuppressLint({ "NewApi" })
	protected final void connectBtv4(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final PipeInput pipeInput, final Object arg4) {
        if (this.state != ConnectionState.IDLE) {
            this.controller.postErrorEvent(CommandError.ILLEGAL_STATE, "");
            return;
        }
        // Unlike the BTV2 path, no receiver is registered and device is left unchanged.
        this.state = ConnectionState.CONNECTED_BTV4;
        this.controller.connectBluetooth4(gatt, characteristic, pipeInput, arg4);
    }
    
    @SuppressLint({ "NewApi" })
	protected final void disconnectBtv4() {
        if (this.state == ConnectionState.CONNECTED_BTV4) {
            this.state = ConnectionState.IDLE;
            this.controller.disconnectBluetooth4();
        }
    }
    
    @SuppressLint({ "NewApi" })
	protected final PipeInput createGattClient() {
        // If either constructor fails, this posts FAIL_TO_START_BTV4 and returns null, so callers
        // must check for null.
        try {
            this.gattBuffer = new PipeOutput();
            this.gattClient = new PipeInput(this.gattBuffer);
            return this.gattClient;
        }
        catch (Exception ex) {
            this.controller.postErrorEvent(CommandError.FAIL_TO_START_BTV4, "");
            return null;
        }
    }
}
