/*
 * When run, passes the battery event to the shared listener's onBattery callback.
 */
package unnamed;

final class NotifyBatteryTask implements Runnable {
    private final BatteryEvent event;

    NotifyBatteryTask(final BatteryEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        ReaderController.listener.onBattery(this.event);
    }
}
