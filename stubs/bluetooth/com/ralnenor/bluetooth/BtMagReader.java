package com.ralnenor.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a device: the "BT MAG" Bluetooth swipe reader, under Robolectric. It is a paired
 * Bluetooth device; its RFCOMM socket (ShadowBluetoothSocket) acknowledges each framed command the
 * phone sends (STX ... ETX, then the XOR of the bytes before it) with ACK 0x06, or NAK 0x15 when the
 * frame is broken, sends the track text of a card it is given, and drops the link when the phone
 * closes the socket. It can also refuse the connection, and answers a running discovery.
 */
public final class BtMagReader {

    public static final String NAME = "BT MAG 0001";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final OutputStream toPhone;
    private final InputStream fromPhone;
    private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Pairs the reader with the phone's adapter and powers it on. Needs BLUETOOTH_CONNECT. */
    public BtMagReader(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(SPP);
        ShadowBluetoothSocket link = shadowOf(socket);
        toPhone = link.getInputStreamFeeder();
        fromPhone = link.getOutputStreamSink();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "BtMagReader");
        thread.setDaemon(true);
        thread.start();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The command frames received so far, in order. */
    public List<byte[]> commands() {
        synchronized (commands) {
            return new ArrayList<byte[]>(commands);
        }
    }

    /** The reader is out of reach: the phone's next connect fails. */
    public void refuseConnections() throws IOException {
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        socket.close();
    }

    /** Answers a discovery the phone runs, as devices in range do; false when none runs. */
    public boolean answerDiscovery(Context context) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, NAME));
        return true;
    }

    /** A swipe of the card: track 1 and track 2 text, ended by CR. name is "LAST/FIRST". */
    public void swipe(String pan, String name, String expiryYYMM) throws IOException {
        send("%B" + pan + "^" + name + "^" + expiryYYMM + "1010000000000000?"
                + ";" + pan + "=" + expiryYYMM + "1010000000000?\r");
    }

    /** Sends text to the phone as one message. */
    public void send(String text) throws IOException {
        write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void write(byte[] data) throws IOException {
        synchronized (toPhone) {
            toPhone.write(data);
            toPhone.flush();
        }
    }

    private void serve() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean linked = false;
        try {
            while (true) {
                if (socket.isConnected()) {
                    linked = true;
                } else if (linked) {
                    // The phone closed the socket: the link drops, so its reads end.
                    toPhone.close();
                    return;
                }
                int available = fromPhone.available();
                if (available == 0) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] chunk = new byte[available];
                int read = fromPhone.read(chunk);
                for (int i = 0; i < read; i++) {
                    if (frame.size() == 0 && chunk[i] != 0x02) {
                        continue;
                    }
                    frame.write(chunk[i]);
                    if (isWholeFrame(frame.toByteArray())) {
                        commands.add(frame.toByteArray());
                        frame.reset();
                        write(new byte[] {0x06});
                    }
                }
                if (frame.size() > 0) {
                    frame.reset();
                    write(new byte[] {0x15});
                }
            }
        } catch (Exception e) {
            // the phone's side of the pipe is gone
        }
    }

    private static boolean isWholeFrame(byte[] f) {
        int n = f.length;
        if (n < 4 || f[n - 2] != 0x03) {
            return false;
        }
        byte check = 0;
        for (int i = 0; i < n - 1; i++) {
            check ^= f[i];
        }
        return check == f[n - 1];
    }
}
