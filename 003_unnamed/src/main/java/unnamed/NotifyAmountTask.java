/*
 * When run, passes the stored amount to the shared listener's onAmount callback.
 */
package unnamed;

final class NotifyAmountTask implements Runnable {
    private final double amount;

    NotifyAmountTask(final double amount) {
        this.amount = amount;
    }

    @Override
    public final void run() {
        ReaderController.listener.onAmount(this.amount);
    }
}
