/*
 * Subtype of Callback that adds nothing; ConnectEvent, IntEvent and StopEvent test the listener
 * against it.
 */
package unnamed;

public interface ExtendedDeviceListener extends Callback {
}
