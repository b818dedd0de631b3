/*
 * Relays reader callbacks to a DeviceController: each ReaderListener method forwards its event to
 * a matching post method on the controller passed to the constructor. Along the way it turns
 * reader-side enums into controller-side types, such as PromptEvent to MessageId, CardEvent to
 * CardReadResult and TransactionEvent to EmvResult, and turns a null or unmatched value into null.
 * It packs APDU and card-insert fields into Hashtables of strings. A few callbacks skip the
 * controller instance and use static DeviceController state instead: audioDriver for reset and
 * approval, and pendingAmount for progress. Several callbacks are empty, and markCancelled only
 * sets a flag that nothing here reads.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class ControllerListener implements ReaderListener
{
	/**
	 * Target of every forwarded callback, set once by the constructor and never replaced.
	 */
	private DeviceController ctrlr;

	/**
	 * Set to true by markCancelled; this class never clears it or reads it, and protected access
	 * leaves it to package code.
	 */
	protected boolean cancelled = false;

	protected ControllerListener(DeviceController controller)
	{
		this.ctrlr = controller;
	}

	@Override
	public final void onInfo(String inf)
	{
		this.ctrlr.postInfo(inf);
	}

	@Override
	public final void onMessage(final String msg)
	{
		this.ctrlr.postMsg(msg);
	}

	@Override
	public final void onParamsUpdated(Hashtable paramz)
	{
		this.ctrlr.postParamsUpdated(paramz);
	}

	@Override
	public final void setSwipeEnabled(boolean enbl)
	{
		this.ctrlr.postSetSwipe(enbl);
	}

	@Override
	public final void onParamsReceived(final Hashtable tags)
	{
		this.ctrlr.postParamsReceived(tags);
	}

	@Override
	public final void onEnableChanged(final boolean enbl)
	{
		this.ctrlr.postOnEnableChanged(enbl);
	}

	@Override
	public final void onPowerChangedFlag(final boolean on)
	{
		this.ctrlr.postOnPowerChangedFlag(on);
	}

	@Override
	public final void onStatusDetail(final boolean good, final String msg)
	{
		this.ctrlr.postOnStatusDetail(good, msg);
	}

	@Override
	public final void onPowerChanged(final boolean powerOn)
	{
		this.ctrlr.powerChange(powerOn);
	}

	@Override
	public final void notifyStatus(final boolean stat, final String msg)
	{
		this.ctrlr.postNotifyStatus(stat, msg);
	}

	@Override
	public final void onListReceived(ArrayList values)
	{
		this.ctrlr.postOnListReceived(values, false);
	}

	@Override
	public final void onPhoneStatus(final PhoneEvent enm)
	{
		// Only two phone events have a NoticeData counterpart; any other value, like null, is
		// posted as null.
		this.ctrlr
				.postOnPhoneEventA(enm==null ?
						null :
						enm==PhoneEvent.PHONE_NOT_SUPPORTED ?
								NoticeData.PHONE_NOT_SUPPORTED :
								enm==PhoneEvent.INTERRUPTED ?
										NoticeData.INTERRUPTED :
										null);
	}

	@Override
	public final void markCancelled()
	{
		this.cancelled = true;
	}

	@Override
	public final void onResume()
	{
		this.ctrlr.postOnResume();
	}

	@Override
	public final void onCommandError(final CommandError2 cmderr, final String msg)
	{
		CommandError error = null;
		// error stays null when cmderr is null or its table entry is not listed below, such as 4,
		// and the controller is still called with that null. For example, an entry of 7 gives
		// INPUT_INVALID, the same as 6, 8, 9 and 10.
		if(cmderr!=null)
		{
			// case numbers come from the lookup table kept by RawEventMapping
			switch(RawEventMapping.commandErrorCases()[cmderr.ordinal()])
			{
				case 1:
					error = CommandError.UNKNOWN;
					break;
				case 2:
					error = CommandError.CMD_NOT_AVAILABLE;
					break;
				case 3:
					error = CommandError.TIMEOUT;
					break;
				case 5:
					error = CommandError.DEVICE_BUSY;
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					error = CommandError.INPUT_INVALID;
					break;
				case 11:
					error = CommandError.CRC_ERROR;
					break;
				case 12:
					error = CommandError.COMM_ERROR;
					break;
				case 13:
					error = CommandError.VOLUME_WARNING_NOT_ACCEPTED;
					break;
				case 14:
					error = CommandError.FAIL_TO_START_AUDIO;
					break;
				default:
					break;
			}
		}
		this.ctrlr.postOnCommandError(error, msg);

	}

	@Override
	public final void onCompleted(final boolean good, final Hashtable msg)
	{
		this.ctrlr.postOnCompletedFlagParamsB(good, msg);
	}

	@Override
	public final void onApduSent(final boolean good, String stat,
								 final int value)
	{
		// Hashtable rejects null values, so a null stat makes put throw NullPointerException
		// before anything is posted. The length is stored as text, so 5 becomes "5" under
		// "apduLength".
		Hashtable msg = new Hashtable();
		msg.put("apdu", stat);
		msg.put("apduLength",
				String.valueOf(value));
		this.ctrlr.postOnApduParams(good, msg);

	}

	@Override
	public final void onApduResponse(final boolean good, final String msg)
	{
		// Uses the same "apdu" key and post method as onApduSent but has no length entry; a null
		// msg throws in put.
		Hashtable msg2 = new Hashtable();
		msg2.put("apdu", msg);
		this.ctrlr.postOnApduParams(good, msg2);
	}

	@Override
	public final void onWarning(final String msg)
	{
		this.ctrlr.postOnWarning(msg);
	}

	@Override
	public final void onError(final String msg)
	{
		this.ctrlr.postOnError(msg);
	}

	@Override
	public final void onCardInserted(final boolean good, final String custData,
									 final String msg,
									 final int inputLength)
	{
		// The three fields go under the keys "ksn", "atr" and "atrLength", and the length is
		// stored as text. A null custData or msg makes put throw, so the controller is not called.
		final Hashtable msg2 = new Hashtable();
		msg2.put("ksn", custData);
		msg2.put("atr", msg);
		msg2.put("atrLength",
				String.valueOf(inputLength));
		this.ctrlr.postOnCardInsertedFlagParams(good, msg2);
	}

	@Override
	public final void onDisplay(final String data)
	{
		this.ctrlr.postOnDisplay(data);
	}

	@Override
	public final void onClosed()
	{
		this.ctrlr.postOnClosed();
	}

	@Override
	public final void onReset()
	{
		// The reset goes straight to the static audio driver shared through DeviceController, not
		// to this listener's controller.
		DeviceController.audioDriver.reset();
	}

	@Override
	public final void onReady()
	{
		this.ctrlr.postOnReady();
	}

	@Override
	public final void onInputMode(final InputEvent evt)
	{
		// Only the four listed input events map to a CardEntryMode; anything else, like null, is
		// posted as null.
		this.ctrlr
				.postOnCheckCardMode(evt==null ?
										     null :
										     evt==InputEvent.SWIPE ?
												     CardEntryMode.SWIPE :
												     evt==InputEvent.INSERT ?
														     CardEntryMode.INSERT :
														     evt==InputEvent.SWIPE_OR_INSERT ?
																     CardEntryMode.SWIPE_OR_INSERT :
																     evt==
																		     InputEvent.TAP ? CardEntryMode.TAP :
																		     null);

	}

	@Override
	public final void onDataRecord(final DataRecord record)
	{
		// The record is first mapped through RawEventMapping.fromDataRecord and then posted
		// through the same path onRawEvent uses.
		this.ctrlr.postOnRawEvent(RawEventMapping.fromDataRecord(record));
	}

	@Override
	public final void onProgress(final double amount)
	{
		// pendingAmount is static, so it is shared with every listener. Example: with
		// pendingAmount at 40 and amount 30, pendingAmount becomes 41 and 41 is posted. An amount
		// at or above pendingAmount is posted unchanged and leaves pendingAmount alone.
		double val4 = amount;
		// a reading below the stored one nudges the stored value up instead, kept under 100
		if(val4<DeviceController.pendingAmount)
		{
			DeviceController.pendingAmount += 1.0;
			// Example: with pendingAmount at 99 and any lower reading, the step gives 100, this
			// takes it back to 99, and 99 is posted, so the stored value stops at 99.
			if(DeviceController.pendingAmount>=100.0)
				DeviceController.pendingAmount -= 1.0;
			val4 = DeviceController.pendingAmount;
		}
		this.ctrlr.postOnProgress(val4);
	}

	@Override
	public final void onError(final BatteryEvent errord)
	{
		// Only LOW and CRITICALLY_LOW map; any other battery event, or null, is posted as null.
		this.ctrlr.postOnBatteryLevel(errord==null ?
											     null :
											     errord==BatteryEvent.LOW ?
											     BatteryLevel2.LOW :
											     errord==BatteryEvent.CRITICALLY_LOW ?
											     BatteryLevel2.CRITICALLY_LOW :
											     null);
	}

	@Override
	public final void onApproved()
	{
		// Records the approval on the static audio driver; the controller gets no callback for it.
		DeviceController.audioDriver.setResult(ApprovalResult.APPROVED);
	}

	/**
	 * The event is dropped and the controller is not told.
	 */
	@Override
	public final void onEmpty()
	{
	}

	@Override
	public final void onSuspend()
	{
		this.ctrlr.postOnSuspend();
	}

	@Override
	public final void onStatusText(final String text)
	{
		this.ctrlr.postOnStatusText(text);
	}

	@Override
	public final void onCardDetected(final CardEvent evt,
									 final Hashtable data)
	{
		// UNKNOWN_MCR is reported as MCR, the same as MCR itself. data is passed through
		// unchanged, even when evt is null or unmatched and the result posted is null.
		this.ctrlr
				.postOnCardDetectedFlagParams(evt==null ?
												      null :
												      evt==CardEvent.BAD_SWIPE ?
														      CardReadResult.BAD_SWIPE :
														      evt==CardEvent.ICC ?
																      CardReadResult.ICC :
																      evt==CardEvent.MAG_HEAD_FAIL ?
																	      CardReadResult.MAG_HEAD_FAIL :
																	      evt==CardEvent.MCR ?
																		      CardReadResult.MCR :
																		      evt==CardEvent.NO_CARD ?
																			      CardReadResult.NO_CARD :
																			      evt==CardEvent.NOT_ICC ?
																				      CardReadResult.NOT_ICC :
																				      evt==CardEvent.USE_ICC_CARD ?
																					      CardReadResult.USE_ICC_CARD :
																					      evt==CardEvent.UNKNOWN_MCR ?
																						      CardReadResult.MCR :
																						      evt==CardEvent.TAP_CARD_DETECTED ?
																							      CardReadResult.TAP_CARD_DETECTED :
																							      null, data);
	}

	@Override
	public final void onRawEvent(final RawEvent enm)
	{
		this.ctrlr.postOnRawEvent(RawEventMapping.fromRawEvent(enm));
	}

	@Override
	public final void onPromptEvent(final PromptEvent prompt)
	{
		// Each prompt maps to the MessageId of the same name; a null or unlisted prompt is posted
		// as null.
		this.ctrlr
				.postOnPrompt(prompt==null ?
									      null :
									      prompt==PromptEvent.APPROVED_PLEASE_SIGN ?
									      MessageId.APPROVED_PLEASE_SIGN :
									      prompt==PromptEvent.APPROVED ?
									      MessageId.APPROVED :
									      prompt==PromptEvent.CALL_YOUR_BANK ?
									      MessageId.CALL_YOUR_BANK :
									      prompt==PromptEvent.CAPK_LOADING_FAILED ?
									      MessageId.CAPK_LOADING_FAILED :
									      prompt==PromptEvent.CARD_ERROR ?
									      MessageId.CARD_ERROR :
									      prompt==PromptEvent.DECLINED ?
									      MessageId.DECLINED :
									      prompt==PromptEvent.ENTER_PIN ?
									      MessageId.ENTER_PIN :
									      prompt==PromptEvent.INCORRECT_PIN ?
									      MessageId.INCORRECT_PIN :
									      prompt==PromptEvent.INSERT_CARD ?
									      MessageId.INSERT_CARD :
									      prompt==PromptEvent.LAST_PIN_TRY ?
									      MessageId.LAST_PIN_TRY :
									      prompt==PromptEvent.NOT_ACCEPTED ?
									      MessageId.NOT_ACCEPTED :
									      prompt==PromptEvent.PIN_OK ?
									      MessageId.PIN_OK :
									      prompt==PromptEvent.PLEASE_WAIT ?
									      MessageId.PLEASE_WAIT :
									      prompt==PromptEvent.PROCESSING_ERROR ?
									      MessageId.PROCESSING_ERROR :
									      prompt==PromptEvent.REMOVE_CARD ?
									      MessageId.REMOVE_CARD :
									      prompt==PromptEvent.TRY_AGAIN ?
									      MessageId.TRY_AGAIN :
									      prompt==PromptEvent.AMOUNT_OK_OR_NOT ?
									      MessageId.AMOUNT_OK_OR_NOT :
									      prompt==PromptEvent.USE_CHIP_READER ?
									      MessageId.USE_CHIP_READER :
									      prompt==PromptEvent.USE_MAG_STRIPE ?
									      MessageId.USE_MAG_STRIPE :
									      prompt==PromptEvent.CANCEL_OR_ENTER ?
									      MessageId.CANCEL_OR_ENTER :
									      prompt==PromptEvent.TRANSACTION_TERMINATED ?
									      MessageId.TRANSACTION_TERMINATED :
									      prompt==PromptEvent.TRY_ANOTHER_INTERFACE ?
									      MessageId.TRY_ANOTHER_INTERFACE :
									      prompt==PromptEvent.ONLINE_REQUIRED ?
									      MessageId.ONLINE_REQUIRED :
									      prompt==PromptEvent.PROCESSING ?
									      MessageId.PROCESSING :
									      prompt==PromptEvent.WELCOME ?
									      MessageId.WELCOME :
									      prompt==PromptEvent.AMOUNT ?
									      MessageId.AMOUNT :
									      prompt==PromptEvent.ENTER_AMOUNT ?
									      MessageId.ENTER_AMOUNT :
									      prompt==PromptEvent.SELECT_ACCOUNT ?
									      MessageId.SELECT_ACCOUNT :
									      prompt==PromptEvent.AUTHORISING ?
									      MessageId.AUTHORISING :
									      prompt==
											      PromptEvent.REFER_TO_YOUR_PAYMENT_DEVICE ?
									      MessageId.REFER_TO_YOUR_PAYMENT_DEVICE :
									      prompt==PromptEvent.PRESENT_ONLY_ONE_CARD ?
									      MessageId.PRESENT_ONLY_ONE_CARD :
									      prompt==
											      PromptEvent.MULTIPLE_CARDS_DETECTED ?
									      MessageId.MULTIPLE_CARDS_DETECTED :
									      prompt==
											      PromptEvent.INSERT_OR_SWIPE_CARD ?
									      MessageId.INSERT_OR_SWIPE_CARD :
									      prompt==PromptEvent.INSERT_OR_TAP_CARD ?
									      MessageId.INSERT_OR_TAP_CARD :
									      prompt==PromptEvent.TAP_CARD_AGAIN ?
									      MessageId.TAP_CARD_AGAIN :
									      prompt==
											      PromptEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD ?
									      MessageId.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD :
									      null);
	}

	@Override
	public final void onPayload(final Hashtable data)
	{
		this.ctrlr.postOnPayload(data);
	}

	@Override
	public final void onDataReceived(final String data)
	{
		this.ctrlr.postOnDataReceived(data);
	}

	@Override
	public final void onFinished()
	{
		this.ctrlr.postOnFinished();
	}

	@Override
	public final void onApproved(final boolean isApproved, final String amount)
	{
		this.ctrlr.postOnApprovedFlagString(isApproved, amount);
	}

	/**
	 * Dropped; nothing reaches the controller.
	 */
	@Override
	public final void onIgnored()
	{
	}

	/**
	 * Dropped; the flag is ignored.
	 */
	@Override
	public final void onBoolIgnored(final boolean event)
	{
	}

	/**
	 * All three arguments are discarded.
	 */
	@Override
	public final void onNoOpApdu(final boolean flag, final String message, final int size)
	{
	}

	@Override
	public final void onPhoneSelected()
	{
		// Always selects KeypadTarget.PHONE, since the callback carries no argument.
		this.ctrlr.postPhoneSelected(KeypadTarget.PHONE);
	}

	@Override
	public final void onExtra(final Hashtable extra)
	{
		this.ctrlr.postOnExtra(extra);
	}

	@Override
	public final void onDataWithMessage(final DataRecord enm, final String message)
	{
		// The record goes through the same mapping as onDataRecord, with the message passed
		// alongside unchanged.
		this.ctrlr.postNsString(RawEventMapping.fromDataRecord(enm), message);
	}

	@Override
	public final void onTagsReceived(final Hashtable tagz)
	{

		this.ctrlr.postOnTagsReceived(tagz);
	}

	@Override
	public final void onEventList(final List enmList)
	{
		// Builds a fresh list in the same order, mapping each element. An element that is not a
		// RawEvent throws ClassCastException, and a null enmList throws NullPointerException. An
		// empty input posts an empty list.
		ArrayList list = new ArrayList();
		for(int index = 0; index<enmList.size(); index += 1)
		{
			list.add(RawEventMapping.fromRawEvent((RawEvent)enmList.get(index)));
		}
		this.ctrlr.postList(list);
	}

	@Override
	public final void onTransactionEnd(final TransactionEvent enm, final Hashtable data)
	{
		EmvResult result = null;
		// result stays null for a null enm or an unlisted table entry, and postWait is still
		// called with it. Entries 3 and 8 both give DECLINED.
		if(enm!=null)
		{
			// case numbers come from the lookup table kept by RawEventMapping
			switch(RawEventMapping.transactionEventCases()[enm.ordinal()])
			{
				case 1:
					result = EmvResult.APPROVED;
					break;
				case 2:
					result = EmvResult.TERMINATED;
					break;
				case 3:
					result = EmvResult.DECLINED;
					break;
				case 4:
					result = EmvResult.CANCEL;
					break;
				case 5:
					result = EmvResult.CAPK_FAIL;
					break;
				case 6:
					result = EmvResult.NOT_ICC;
					break;
				case 7:
					result = EmvResult.CARD_BLOCKED;
					break;
				case 8:
					result = EmvResult.DECLINED;
					break;
				case 9:
					result = EmvResult.CARD_NOT_SUPPORTED;
					break;
				case 10:
					result = EmvResult.MISSING_MANDATORY_DATA;
					break;
				case 11:
					result = EmvResult.NO_EMV_APPS;
					break;
				case 12:
					result = EmvResult.INVALID_ICC_DATA;
					break;
				case 13:
					result = EmvResult.CONDITION_NOT_SATISFIED;
					break;
				case 14:
					result = EmvResult.APPLICATION_BLOCKED;
					break;
				case 15:
					result = EmvResult.ICC_CARD_REMOVED;
					break;
				default:
					break;
			}
		}
		this.ctrlr.postWait(result);


	}

	/**
	 * The event and its details are discarded.
	 */
	@Override
	public final void onEventIgnored(final ReaderEvent event, final String message, final int size)
	{
	}

	@Override
	public final void onDeviceText(final String text)
	{
		this.ctrlr.postOnDeviceText(text);
	}
}
