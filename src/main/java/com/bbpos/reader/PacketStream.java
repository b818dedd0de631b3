/*
 * PipedOutputStream subtype that adds nothing; BluetoothConnector wraps a new one in each
 * PacketCodec.
 */
package com.bbpos.reader;

import java.io.PipedOutputStream;

public final class PacketStream extends PipedOutputStream
{

}
