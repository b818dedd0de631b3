/*
 * Holds a success flag, an error message, transaction info and an amount. Its run only reads
 * CardReaderController.listener into a local and calls none of its methods.
 */
package unnamed;

final class TransactionInfoEvent implements Runnable {
	private final boolean isSuccess;
	private final String errorMessage;
	private final String transactionInfo;
	private final int amount;
	
	TransactionInfoEvent(boolean isSuccess, String errorMessage,
			String transactionInfo, int amount) {
		this.isSuccess = isSuccess;
		this.errorMessage = errorMessage;
		this.transactionInfo = transactionInfo;
		this.amount = amount;
	}

	public void run() {
		Callback l = CardReaderController.listener;
	}
}
