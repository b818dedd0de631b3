package unnamed;

/**
 * Once the key is ready, sends command 0x04 with the current transaction data and then clears the
 * static amounts and currency. buildTransactionData runs before the reset, so it still sees the
 * old values. The reset happens whatever sendCommand returns, but nothing changes when
 * ensureKeyReady fails.
 */
final class ResetTransactionTask implements Runnable {
    private ReaderController modeParts;

    ResetTransactionTask(ReaderController modeParts) {
        this.modeParts = modeParts;
    }

    @Override
    public final void run() {
        if (!this.modeParts.ensureKeyReady()) {
            return;
        }
        this.modeParts.sendCommand(new CommandPacket((byte) 0x04, this.modeParts.buildTransactionData()));
        ReaderController.amount = "0";
        ReaderController.cashbackAmount = "0";
        ReaderController.clearAmounts();
        ReaderController.currencyCode = "";
        ReaderController.clearCurrency();
    }
}
