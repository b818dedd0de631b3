package com.ralnenor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnenor.models.Card;
import com.ralnenor.util.CardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Card checks on its own, without the gateway. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void numberMustPassLuhnAndHaveTheLengthOfItsType() {
        assertTrue(new Card("4242 4242 4242 4242", 12, 2040, "123", null).validateNumber());
        assertFalse(new Card("4242 4242 4242 4241", 12, 2040, "123", null).validateNumber());
        assertTrue(new Card("378282246310005", 12, 2040, "1234", null).validateNumber());
        assertFalse(new Card("4222222222222", 12, 2040, "123", null).validateNumber());
        assertTrue(new Card("3056 9309 0259 04", 12, 2040, "123", null).validateNumber());
    }

    @Test
    public void expiryMustBeAValidMonthNotPast() {
        assertTrue(new Card("4242424242424242", 1, 2040, "123", null).validateExpiryDate());
        assertFalse(new Card("4242424242424242", 13, 2040, "123", null).validateExpiryDate());
        assertFalse(new Card("4242424242424242", 12, 2020, "123", null).validateExpiryDate());
    }

    @Test
    public void cvvLengthFollowsTheCardType() {
        assertTrue(new Card("378282246310005", 12, 2040, "1234", null).validateCVC());
        assertFalse(new Card("378282246310005", 12, 2040, "123", null).validateCVC());
        assertFalse(new Card("4242424242424242", 12, 2040, "1234", null).validateCard());
        assertTrue(new Card("4242424242424242", 12, 2040, null, null).validateCard());
    }

    @Test
    public void parcelRoundTripKeepsTheCard() {
        Card card = new Card("4242 4242 4242 4242", 7, 2031, "321", "94107");
        card.setCardData("%B4242424242424242^DOE/JANE^3107?");
        Card back = throughAParcel(card);
        assertEquals(7, back.getExpirationMonth());
        assertEquals(2031, back.getExpirationYear());
        assertEquals("4242", back.getLast4());
        assertEquals(CardType.VISA, back.getCardType());
        assertEquals("94107", back.getZipCode());
        assertEquals(card.getEncryptedCardData(), back.getEncryptedCardData());
        assertTrue(back.validateCard());
    }

    @Test
    public void swipedCardsComeBackFromAParcelWithTheirLast4AndFallback() throws Exception {
        Card swiped = new Card("**** **** ****4242", 7, 31, "", "Jane Doe", "4242", CardType.VISA, true);
        Card back = throughAParcel(swiped);
        assertEquals("4242", back.getLast4());
        assertTrue(back.toJson().getBoolean("is_fallback"));

        back = throughAParcel(new Card("1117", CardType.DISCOVER));
        assertEquals("1117", back.getLast4());
        assertEquals(CardType.DISCOVER, back.getCardType());
    }

    private static Card throughAParcel(Card card) {
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (Card) Card.CREATOR.createFromParcel(parcel);
    }
}
