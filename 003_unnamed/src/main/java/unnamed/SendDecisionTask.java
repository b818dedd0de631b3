/*
 * Runnable that sends the approval decision as a type 28 DeviceCommand with a one-byte payload
 * when the terminal is ready. In driver mode it reports CMD_NOT_AVAILABLE instead, and a false
 * sendFrame result becomes DEVICE_BUSY.
 */
package unnamed;

final class SendDecisionTask implements Runnable {
    private CipherModeParts terminal;
    private final ApprovalResult decision;

    SendDecisionTask(CipherModeParts cipherModeParts, ApprovalResult approvalResult) {
        this.terminal = cipherModeParts;
        this.decision = approvalResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            CipherModeParts cipherModeParts = this.terminal;
            CipherModeParts.sendError(CommandError2.CMD_NOT_AVAILABLE, "");
            return;
        }
        // APPROVED maps to 0 and DECLINED to 1; any other value, including null, stays 0 and is
        // sent the same as APPROVED.
        int d = 0;
        if (this.decision == ApprovalResult.APPROVED) {
            d = 0;
        } else if (this.decision == ApprovalResult.DECLINED) {
            d = 1;
        }
        CipherModeParts cipherModeParts2 = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 28, new byte[]{(byte) d}))) {
            CipherModeParts cipherModeParts3 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
