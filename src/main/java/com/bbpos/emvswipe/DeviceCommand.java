package com.bbpos.emvswipe;

/** One frame between the phone and the reader: a command code and its data bytes. */
final class DeviceCommand {
    private final byte command;
    private final byte[] data;

    DeviceCommand(byte command, byte[] data) {
        this.command = command;
        this.data = data == null ? new byte[0] : data;
    }

    byte getCommand() {
        return command;
    }

    int getCommandCode() {
        return command & 0xFF;
    }

    byte[] getData() {
        return data;
    }
}
