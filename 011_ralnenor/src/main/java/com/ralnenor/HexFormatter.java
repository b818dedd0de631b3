/*
 * Owns one serial connection for a reader. openPort builds the J object on a fixed device path,
 * passes the streams from its b() and a() to the reader and sets state 3. closePort calls c(),
 * resets state to 0 and notifies the reader. A static helper renders bytes as uppercase hex.
 */
package com.ralnenor;

import com.bbpos.z.J;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HexFormatter {
    private static char[] hexDigits;
    private reader reader;
    private OutputStream outputStream;
    private InputStream inputStream;
    private J serialPort;
    private int state;

    static {
        HexFormatter.class.getName();
        hexDigits = "0123456789ABCDEF".toCharArray();
    }

    protected HexFormatter(reader r) {
        this.reader = r;
    }

    protected final synchronized void openPort() {
        if (this.serialPort == null) {
            // If building J throws, the error is printed and the method returns with serialPort
            // still null and state unchanged, so a later call retries.
            try {
                this.serialPort = new J(new File("/dev/ttyMT1"), 115200, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
                return;
            }
            this.outputStream = this.serialPort.b();
            this.inputStream = this.serialPort.a();
            this.setState(3);
            this.reader.attachStreams(this.inputStream, this.outputStream);
        }
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    protected final synchronized void closePort() {
        // state becomes 3 only after a successful open, so a close before that, or a second close,
        // never reaches the reader.
        if (this.state == 0) {
            return;
        }
        if (this.serialPort != null) {
            this.serialPort.c();
            this.serialPort = null;
        }
        this.setState(0);
        this.reader.handleSerialClosed();
    }

    public static String toHexString(byte[] buffer) {
        // Each byte gives two chars, high nibble first: {0x0F, 0xA0} gives "0FA0", and an empty
        // array gives "".
        char[] outputArray = new char[buffer.length << 1];
        for (int i = 0; i < buffer.length; ++i) {
            int v = buffer[i] & 255;
            outputArray[i << 1] = HexFormatter.hexDigits[v >>> 4];
            outputArray[(i << 1) + 1] = HexFormatter.hexDigits[v & 15];
        }
        return new String(outputArray);
    }
}
