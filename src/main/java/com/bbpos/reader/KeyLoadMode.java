/*
 * Ways a key is loaded: generated by the device, sent by a server, or stored.
 */
package com.bbpos.reader;

public enum KeyLoadMode
{
    BY_DEVICE_16_BYTES_RANDOM_NUMBER,
    BY_DEVICE_8_BYTES_RANDOM_NUMBER,
    BOTH,
    BY_SERVER_16_BYTES_WORKING_KEY,
    BY_SERVER_8_BYTES_WORKING_KEY,
    STORED_IN_DEVICE_16_BYTES_KEY;
}
