/*
 * Turns card reader display messages into localized text. Each DisplayMessage constant is mapped
 * to a string resource name, and that name is looked up at run time through ResourceIds using the
 * stored Context. Messages without a case give an empty string.
 */
package com.ralnenor.util;

import android.content.Context;

import com.bbpos.emvswipe.DisplayMessage;

public class EmvMessageResolver {

    /**
     * Used for every resource lookup, so it must stay valid as long as this resolver is used.
     */
    private Context context;

    public EmvMessageResolver(Context ctx) {
        this.context = ctx;
    }

    /**
     * Both AMOUNT and AMOUNT_OK_OR_NOT use the amount string, and some names differ from their
     * constant; for example, DECLINED maps to decline and PLEASE_WAIT to wait.
     */
    public String getMessage(DisplayMessage message) {
        String str = "";
        switch (message) {
            case AMOUNT: str = lookupString("amount"); break;
            case AMOUNT_OK_OR_NOT: str = lookupString("amount"); break;
            case APPROVED: str = lookupString("approved"); break;
            case CALL_YOUR_BANK: str = lookupString("call_your_bank"); break;
            case CANCEL_OR_ENTER: str = lookupString("cancel_or_enter"); break;
            case CARD_ERROR: str = lookupString("card_error"); break;
            case DECLINED: str = lookupString("decline"); break;
            case ENTER_AMOUNT: str = lookupString("enter_amount"); break;
            case ENTER_PIN: str = lookupString("enter_pin"); break;
            case INCORRECT_PIN: str = lookupString("incorrect_pin"); break;
            case INSERT_CARD: str = lookupString("insert_card"); break;
            case NOT_ACCEPTED: str = lookupString("not_accepted"); break;
            case PIN_OK: str = lookupString("pin_ok"); break;
            case PLEASE_WAIT: str = lookupString("wait"); break;
            case PROCESSING_ERROR: str = lookupString("processing_error"); break;
            case REMOVE_CARD: str = lookupString("remove_card"); break;
            case USE_CHIP_READER: str = lookupString("use_chip_reader"); break;
            case USE_MAG_STRIPE: str = lookupString("use_mag_stripe"); break;
            case TRY_AGAIN: str = lookupString("try_again"); break;
            case REFER_TO_YOUR_PAYMENT_DEVICE: str = lookupString("refer_payment_device"); break;
            case TRANSACTION_TERMINATED: str = lookupString("transaction_terminated"); break;
            case TRY_ANOTHER_INTERFACE: str = lookupString("try_another_interface"); break;
            case ONLINE_REQUIRED: str = lookupString("online_required"); break;
            case PROCESSING: str = lookupString("processing"); break;
            case WELCOME: str = lookupString("welcome"); break;
            case PRESENT_ONLY_ONE_CARD: str = lookupString("present_one_card"); break;
            case CAPK_LOADING_FAILED: str = lookupString("capk_failed"); break;
            case LAST_PIN_TRY: str = lookupString("last_pin_try"); break;
            // Unlisted constants end up here and the method returns the empty string set above.
            default: break;
        }
        return str;
    }

    private String lookupString(String name) {
        // ResourceIds.getResourceId turns the name into an id of type string, so resources are
        // found by name instead of generated constants; each call repeats that lookup.
        return context.getString(ResourceIds.getResourceId(context, "string", name));
    }


}
