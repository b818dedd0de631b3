package com.ralnenor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.util.CardType;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card jobs through the SDK and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends GatewayTest {

    @Test
    public void tokenizeGivesTheGatewaysToken() {
        Outcome outcome = new Outcome();
        visa().tokenize(RuntimeEnvironment.getApplication(), outcome);
        assertNull(outcome.await().error);
        assertTrue(((String) outcome.value).matches("tok_\\d+"));
    }

    @Test
    public void keyedCardComesBackWholeFromAParcelAndTokenizes() {
        Parcel parcel = Parcel.obtain();
        visa().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTokenizesAsTheOriginal((Card) Card.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void cardsComeBackWholeFromJson() {
        Card swiped = visa();
        swiped.setCardData("%B4242424242424242^DOE/JANE^4012?");
        assertSameCard(swiped, new Card(swiped.toJson()));
        assertTokenizesAsTheOriginal(new Card(visa().toJson()));
    }

    private static void assertSameCard(Card card, Card back) {
        for (String key : new String[] {"card_number", "exp_month", "exp_year", "cvv", "zip_code", "card_data"}) {
            assertEquals(key, card.toJson().opt(key), back.toJson().opt(key));
        }
    }

    private static void assertTokenizesAsTheOriginal(Card back) {
        assertSameCard(visa(), back);
        Outcome outcome = new Outcome();
        back.tokenize(RuntimeEnvironment.getApplication(), outcome);
        assertNull(outcome.await().error);
        assertTrue(((String) outcome.value).matches("tok_\\d+"));
    }

    @Test
    public void chargeRecordsASaleOfTheAmount() {
        Charge charge = sale(12.5);
        assertEquals(new BigDecimal("12.50"), charge.getAmount());
        assertTrue(charge.isCaputred());
        assertFalse(charge.isVoided());
        assertTrue(charge.getToken().startsWith("ch_"));
    }

    @Test
    public void authorizeThenCaptureAPart() {
        Outcome auth = new Outcome();
        visa().authorize(RuntimeEnvironment.getApplication(), amount(30), auth);
        Charge authorized = (Charge) auth.await().value;
        assertEquals(new BigDecimal("30.00"), authorized.getAmount());
        assertFalse(authorized.isCaputred());

        Outcome capture = new Outcome();
        Charge.processCapture(authorized.getToken(), 25, capture);
        Charge captured = (Charge) capture.await().value;
        assertTrue(captured.isCaputred());
        assertEquals(new BigDecimal("25.00"), captured.getAmount());
    }

    @Test
    public void decryptPrivateLabelReadsTheSwipedCard() {
        Card card = new Card("0001", CardType.UNKNOWN_CARD);
        card.setCardData("%B6035710000000001^DOE/JANE^2912101?;6035710000000001=2912101?");
        Outcome outcome = new Outcome();
        card.decryptPrivateLabel(RuntimeEnvironment.getApplication(), outcome);
        HashMap<?, ?> decrypted = (HashMap<?, ?>) outcome.await().value;
        assertEquals("6035710000000001", decrypted.get("number"));
        assertEquals("DOE/JANE", decrypted.get("name"));
        assertEquals("12", decrypted.get("exp_month"));
    }
}
