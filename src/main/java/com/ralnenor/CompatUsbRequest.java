/*
 * A UsbRequest whose queue method writes the buffer and length into UsbRequest's private mBuffer
 * and mLength fields by reflection, then calls the platform queue.
 */
package com.ralnenor;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

final class CompatUsbRequest extends UsbRequest {
    CompatUsbRequest() {
    }

    @Override
    public final boolean queue(ByteBuffer buffer, int length) {
        // Sets the hidden buffer fields directly before handing the request to the platform.
        try {
            Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
            Field mLength = UsbRequest.class.getDeclaredField("mLength");
            mBuffer.setAccessible(true);
            mLength.setAccessible(true);
            mBuffer.set(this, buffer);
            mLength.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }
}
