/*
 * Turns card-reader display codes into user-facing text, using string resources looked up by name
 * at runtime so that translations follow the app's locale.
 */
package com.ralnenor.util;

import android.content.Context;

import com.bbpos.emvswipe.DisplayMessage;

public class MessageResolver {
	
	private Context context;

	 public MessageResolver(Context context) {
	    this.context = context;
	  }
	
	public String getMessage(DisplayMessage messageCode) {
		// Codes without a case, and codes that fall through without a match, yield the empty
		// string; a null code makes the switch throw a NullPointerException.
		String message = "";
		switch (messageCode) {						
			case AMOUNT:
				message = getLocalizedString("amount");
			  break;
			// Both amount prompts show the same "amount" text.
			case AMOUNT_OK_OR_NOT:
				message = getLocalizedString("amount");
			  break;			
			case APPROVED:
				message = getLocalizedString("approved");
			  break;
			case CALL_YOUR_BANK:
				message = getLocalizedString("call_your_bank");
			  break;
			case CANCEL_OR_ENTER:
				message = getLocalizedString("cancel_or_enter");
			  break;
			case CARD_ERROR:
				message = getLocalizedString("card_error");
			  break;
			// The resource names do not always match the code names: DECLINED reads "decline",
			// PLEASE_WAIT reads "wait", and PRESENT_ONLY_ONE_CARD reads "present_one_card".
			case DECLINED:
				message = getLocalizedString("decline");
			  break;
			case ENTER_AMOUNT:
				message = getLocalizedString("enter_amount");
			  break;	
			case ENTER_PIN:
				message = getLocalizedString("enter_pin");
			  break;
			case INCORRECT_PIN:
				message = getLocalizedString("incorrect_pin");
			  break;			
			case INSERT_CARD:
				message = getLocalizedString("insert_card");
			  break;
			case NOT_ACCEPTED:
				message = getLocalizedString("not_accepted");
			  break;
			case PIN_OK:
				message = getLocalizedString("pin_ok");
			  break;
			case PLEASE_WAIT:
				message = getLocalizedString("wait");
			  break;
			case PROCESSING_ERROR:
				message = getLocalizedString("processing_error");
			  break;	
			case REMOVE_CARD:
				message = getLocalizedString("remove_card");
			  break;	
			case USE_CHIP_READER:
				message = getLocalizedString("use_chip_reader");
			  break;
			case USE_MAG_STRIPE:
				message = getLocalizedString("use_mag_stripe");
			  break;
			case TRY_AGAIN:
				message = getLocalizedString("try_again");
			  break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				message = getLocalizedString("refer_payment_device");
				break;
			case TRANSACTION_TERMINATED:
				message = getLocalizedString("transaction_terminated");
				break;
			case TRY_ANOTHER_INTERFACE:
				message = getLocalizedString("try_another_interface");
				break;
			case ONLINE_REQUIRED:
				message = getLocalizedString("online_required");
				break;
			case PROCESSING:
				message = getLocalizedString("processing");
				break;
			case WELCOME:
				message = getLocalizedString("welcome");
				break;
			case PRESENT_ONLY_ONE_CARD:
				message = getLocalizedString("present_one_card");
				break;
			case CAPK_LOADING_FAILED:
				message = getLocalizedString("capk_failed");
				break;
			case LAST_PIN_TRY:
				message = getLocalizedString("last_pin_try");
				break;
		}
		return message;
	}

	private String getLocalizedString(String string) {
		// The resource id is found by type "string" and the given name through ResourceIds, then
		// read from the context, so a renamed resource breaks the lookup only at runtime.
		return context.getString(ResourceIds.getResourceId(context, "string", string));
	}
}
