/*
 * The kinds of reader link: none, audio, two Bluetooth variants and serial.
 */
package unnamed;

public enum ChipMode {
	NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL
}
