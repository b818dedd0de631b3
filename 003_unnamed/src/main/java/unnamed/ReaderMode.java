/*
 * Connection kinds; OpenConnectionRunnable acts only on BLUETOOTH_2 and BLUETOOTH_4.
 */
package unnamed;

public enum ReaderMode {
   NONE,
   AUDIO,
   BLUETOOTH_2,
   BLUETOOTH_4,
   SERIAL;
}
