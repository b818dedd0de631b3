/*
 * Runnable that sends its stored EmvDetail to onEmvResult; the data table it also holds is not
 * passed on.
 */
package unnamed;

import java.util.Hashtable;

final class TransactionResultTask implements Runnable
{
	private final Hashtable data;
	private final EmvDetail result;

	TransactionResultTask(EmvDetail result, Hashtable data)
	{
		this.result = result;
		this.data = data;
	}

	public final void run()
	{
		// 交易结果 EMV卡
		WisePadController.listener.onEmvResult(this.result);
	}
}
