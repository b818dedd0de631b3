/*
 * Sends the first length bytes of the payload as a framed command 104. It does nothing while the
 * controller is not ready, and reports CMD_NOT_AVAILABLE in direct mode.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class PacketSendAltRunnable implements Runnable {
    private final int length;
    
    private final byte[] payload;
    
    private DeviceController device;
    
    PacketSendAltRunnable(DeviceController controller, byte[] data, int size) {
        device = controller;
        payload = data;
        length = size;
    }
    
    @Override
    public void run() {
        if (!device.isReady()) {
            return;
        }
        if(DeviceController.directMode){
            device.reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(CommandCodes.startByte);
        // The chunk count uses pendingBytes, not the payload. For example, 500 pending bytes give
        // ceil(500 / 240.0) = 3.
        stream.write((int)Math.ceil((DeviceController.pendingBytes.length / 240.0)));
        DeviceController.packetCounter++;
        stream.write(DeviceController.packetCounter);
        stream.write(payload, 0, length);
        DeviceController.sendTimer.start();
        // DEVICE_BUSY is reported when sendCommand refuses the command, after the send timer has
        // already started.
        if (!DeviceController.sendCommand(new DeviceCommand((byte)104, stream.toByteArray())))
            device.reportError(ErrorCode.DEVICE_BUSY, "");
    }
}
