/*
 * Transport the reader talks over; HeadsetReceiver starts an audio session only for AUDIO.
 */
package com.bbpos.reader;

public enum AudioPath
{
	NONE,
	AUDIO,
	BLUETOOTH_2,
	BLUETOOTH_4,
	SERIAL
}
