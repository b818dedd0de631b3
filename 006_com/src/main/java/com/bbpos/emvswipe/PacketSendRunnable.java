/*
 * Sends pending data, and does nothing while the controller is not ready. In direct mode it goes
 * to the device library. Otherwise it goes out as a framed packet with command 66. In direct mode,
 * enum values in the optional table are first swapped in place for EncryptionConverter codes.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class PacketSendRunnable implements Runnable {
    private final int length;

    private final byte[] payload;

    private DeviceController device;

    private final Hashtable params;

    PacketSendRunnable(DeviceController controller, Hashtable table, byte[] data, int size) {
        device = controller;
        params = table;
        payload = data;
        length = size;
    }

    public final void run() {
        if (!device.isReady())
            return;
        if (DeviceController.directMode) {
            // With no table, a new one holding only pendingData under the key data is sent.
            if (params == null) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("data", DeviceController.pendingData);
                DeviceController.deviceLibrary.sendData(hashtable);
                return;
            }
            try {
                // These swaps change the caller's own table. A value that is not the expected enum
                // type throws, and that is reported as INPUT_INVALID.
                if (params.containsKey("encryptionMethod")) {
                    EncryptionMethod encryptionMethod = (EncryptionMethod)params.get("encryptionMethod");
                    params.put("encryptionMethod", EncryptionConverter.encryptionMethodCode(encryptionMethod));
                }
                if (params.containsKey("encryptionKeySource")) {
                    EncryptionKeySource encryptionKeySource = (EncryptionKeySource)params.get("encryptionKeySource");
                    params.put("encryptionKeySource", EncryptionConverter.keySourceCode(encryptionKeySource));
                }
                if (params.containsKey("encryptionPaddingMethod")) {
                    EncryptionPaddingMethod encryptionPaddingMethod = (EncryptionPaddingMethod)params.get("encryptionPaddingMethod");
                    params.put("encryptionPaddingMethod", EncryptionConverter.paddingMethodCode(encryptionPaddingMethod));
                }
                if (params.containsKey("keyUsage")) {
                    KeyUsage keyUsage = (KeyUsage)params.get("keyUsage");
                    params.put("keyUsage", EncryptionConverter.keyUsageCode(keyUsage));
                }
                DeviceController.deviceLibrary.sendData(params);
            } catch (Exception exception) {
                exception.printStackTrace();
                device.reportError(ErrorCode.INPUT_INVALID, "");
            }
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The frame is start byte, chunk count, packet counter, then payload. write(int) keeps
        // only the low eight bits, so counts above 255 wrap.
        stream.write(CommandCodes.startByte);
        // For example, 500 pending bytes give ceil(2.08) = 3 chunks of 240 bytes.
        stream.write((int)Math.ceil((DeviceController.pendingData.length / 240.0)));
        // The shared counter is incremented before it is written, so each packet carries the new
        // value.
        DeviceController.packetCounter++;
        stream.write(DeviceController.packetCounter);
        stream.write(payload, 0, length);
        // The send timer starts before the command is handed over. A refused command reports
        // DEVICE_BUSY.
        DeviceController.sendTimer.start();
        if (!DeviceController.sendCommand(new DeviceCommand((byte)66, stream.toByteArray())))
            device.reportError(ErrorCode.DEVICE_BUSY, "");
    }
}
