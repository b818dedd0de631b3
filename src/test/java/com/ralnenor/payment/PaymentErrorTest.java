package com.ralnenor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How failures reach the app's handlers. */
@RunWith(RobolectricTestRunner.class)
public class PaymentErrorTest extends GatewayTest {

    @Test
    public void credentialsNotSetFailBeforeAnyRequest() throws Exception {
        newSdk();
        Outcome outcome = new Outcome();
        visa().chargeCard(RuntimeEnvironment.getApplication(), amount(5), outcome);
        assertSame(ValvoNixError.API_KEY_NOT_SET, outcome.error);

        ValvoNix.getInstance().setApiTokenAndAccountToken(KEY, "YOUR_ACCOUNT_TOKEN");
        Outcome capture = new Outcome();
        Charge.processCapture("ch_1", 5, capture);
        assertSame(ValvoNixError.ACCOUNT_TOKEN_NOT_SET, capture.error);
    }

    @Test
    public void sdkRefusesAnInvalidCardAndAZeroOrMissingAmountItself() {
        Context app = RuntimeEnvironment.getApplication();
        Outcome tokenize = new Outcome();
        new Card("4242 4242 4242 4241", 12, 2040, "123", null).tokenize(app, tokenize);
        assertSame(ValvoNixError.CARD_NUMBER_NOT_VALID, tokenize.error);

        Outcome auth = new Outcome();
        visa().authorize(app, amount(0), auth);
        assertSame(ValvoNixError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO, auth.error);

        Outcome cash = new Outcome();
        Charge.cashCharge(app, null, cash);
        assertSame(ValvoNixError.AMOUNT_NOT_INCLUDED, cash.error);
    }

    @Test
    public void serverRefusalBecomesAnErrorWithItsMessageAndStatus() {
        Outcome outcome = new Outcome();
        Charge.processRefund("ch_missing", 5, outcome);
        ValvoNixError error = outcome.await().error;
        assertEquals("No such charge: ch_missing", error.getMessage());
        assertEquals(404, error.getCode());
    }

    @Test
    public void bodyThatIsNotJsonIsABadResponse() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cf_pref", Context.MODE_PRIVATE).edit()
                .putString("_root_api_url", "https://api.ralnenor.com/retired").commit();
        Outcome outcome = new Outcome();
        visa().authorize(app, amount(5), outcome);
        assertSame(ValvoNixError.BAD_RESPONSE_FROM_SERVER, outcome.await().error);
    }
}
