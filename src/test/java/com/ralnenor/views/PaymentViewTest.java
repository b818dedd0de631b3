package com.ralnenor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.util.CardType;

import gateway.GatewayServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentViewTest {

    private static final List<Card> keyed = new ArrayList<>();
    private ActivityController<CardActivity> controller;
    private Activity activity;
    private PaymentView view;

    /** An app's Activity: a title, the view and an email field, placed in onCreate, so also after a rotation. */
    public static class CardActivity extends Activity {
        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            PaymentView view = new PaymentView(this);
            view.setId(7);
            view.setCardKeyedListener(keyed::add);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Pay");
            EditText email = new EditText(this);
            email.setId(8);
            layout.addView(title);
            layout.addView(view);
            layout.addView(email);
            setContentView(layout);
        }
    }

    @Before
    public void placeView() {
        place(Robolectric.buildActivity(CardActivity.class).setup());
        view.cardView.getCardField().requestFocus();
    }

    private void place(ActivityController<CardActivity> started) {
        controller = started.windowFocusChanged(true);
        activity = controller.get();
        view = activity.findViewById(7);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types as a keyboard does: into the field that has focus. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            input().commitText(String.valueOf(key), 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void backspace() {
        input().deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View focused() {
        return activity.getWindow().getDecorView().findFocus();
    }

    private InputConnection input() {
        return focused().onCreateInputConnection(new EditorInfo());
    }

    /** Tokenizes the card at the stand-in gateway; returns the token or the error. */
    private String tokenize(Card card) throws Exception {
        GatewayServer gateway = GatewayServer.start();
        try {
            gateway.addAccount("key_views", "acct_views", false);
            ValvoNix.getInstance().setApiTokenAndAccountToken("key_views", "acct_views");
            final String[] result = new String[1];
            card.tokenize(activity, new ValvoNixTokenizationHandler() {
                public void tokenizationSuccessful(String token) {
                    result[0] = token;
                }

                public void tokenizationFailed(ValvoNixError error) {
                    result[0] = error.getMessage();
                }
            });
            for (int i = 0; i < 100 && result[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result[0];
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void cardNumberIsGroupedLimitedAndBranded() {
        CardNumEditText number = view.cardView.getCardField();
        type("4111111111111111");
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        assertSame(CardType.VISA, view.cardImage.getCardType());
        number.append("1");
        assertEquals(19, number.length());

        view.resetFields();
        type("378282246310005");
        assertEquals("3782 822463 10005", number.getText().toString());
        assertSame(CardType.AMERICAN_EXPRESS, view.cardImage.getCardType());
        type("1230" + "12345");
        assertEquals("1234", view.cvvField.getText().toString());
    }

    @Test
    public void focusMovesOnAndBackAndTheKeyedCardIsHandedOn() throws Exception {
        type("4111111111111111");
        assertSame(view.expiration, focused());
        assertEquals(View.GONE, view.cardView.getCardField().getVisibility());
        assertEquals("1111", view.overlay.getText().toString());
        type("1230");
        assertEquals("12/30", view.expiration.getText().toString());
        assertSame(view.cvvField, focused());
        backspace();
        assertSame(view.expiration, focused());
        view.cvvField.requestFocus();
        type("123");
        assertSame(view.zipCode, focused());
        backspace();
        assertSame(view.cvvField, focused());
        view.zipCode.requestFocus();
        type("94103");

        Card card = keyed.get(keyed.size() - 1);
        assertEquals("4111111111111111", card.toJson().optString("card_number"));
        assertEquals(12, card.getExpirationMonth());
        assertEquals(30, card.getExpirationYear());
        assertEquals("123", card.toJson().optString("cvv"));
        assertEquals("94103", card.getZipCode());
        assertEquals("tok", tokenize(card).substring(0, 3));

        view.expiration.setText("");
        view.expiration.requestFocus();
        backspace();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view.cardView.getCardField().getVisibility());
        assertEquals(View.GONE, view.overlay.getVisibility());
    }

    @Test
    public void invalidNumberAndPastExpiryAreRefused() {
        CardNumEditText number = view.cardView.getCardField();
        type("4111111111111112");
        assertSame(number, focused());
        assertEquals(Color.RED, number.getCurrentTextColor());
        backspace();
        type("1");
        assertNotEquals(Color.RED, number.getCurrentTextColor());
        assertSame(view.expiration, focused());

        input().commitText("1", 1);
        input().commitText("2", 1);
        input().commitText("2", 1);
        input().commitText("0", 1);
        assertEquals("12/2", view.expiration.getText().toString());
        assertEquals(Color.RED, view.expiration.getCurrentTextColor());
        assertSame(view.expiration, focused());
    }

    @Test
    public void digitFieldsTakeNoLetters() {
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(
                ("4a111111111111111" + "1x230").toCharArray())) {
            focused().dispatchKeyEvent(key);
        }
        type("1b23");
        assertEquals("4111 1111 1111 1111" + "12/30" + "123", view.cardView.getCardField().getText().toString()
                + view.expiration.getText() + view.cvvField.getText());
        for (TextView field : new TextView[] {view.cardView.getCardField(), view.expiration, view.cvvField}) {
            assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        }
    }

    /** What the fields show, and the card the listener got last. */
    private String shown() {
        StringBuilder shown = new StringBuilder(keyed.get(keyed.size() - 1).toJson().toString());
        for (TextView field : new TextView[] {view.cardView.getCardField(), view.overlay, view.expiration,
                view.cvvField, view.zipCode}) {
            shown.append('|').append(field.getText()).append(field.getVisibility());
        }
        return shown.toString();
    }

    @Test
    public void rotationKeepsAVisaAndAnAmexTypedUpToTheZip() {
        for (String typed : new String[] {"4111111111111111" + "1230" + "123", "378282246310005" + "1230" + "1234"}) {
            placeView();
            type(typed + "94103");
            String before = shown();
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(saved);
            parcel.setDataPosition(0);
            keyed.clear();
            place(Robolectric.buildActivity(CardActivity.class).setup(parcel.readBundle(getClass().getClassLoader())));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(before, shown());
        }
    }

    @Test
    public void zipNextMovesToTheHostsFieldAndDoneOrEnterLeavesTheZip() {
        type("4111111111111111" + "1230" + "123" + "941");
        EditorInfo keyboard = new EditorInfo();
        InputConnection zip = view.zipCode.onCreateInputConnection(keyboard);
        assertEquals(EditorInfo.IME_ACTION_NEXT, keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
        zip.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertSame(activity.findViewById(8), focused());

        InputMethodManager keyboards = activity.getSystemService(InputMethodManager.class);
        view.zipCode.requestFocus();
        keyboards.showSoftInput(view.zipCode, 0);
        input().performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(view.zipCode.hasFocus());
        assertFalse(shadowOf(keyboards).isSoftInputVisible());
        view.zipCode.requestFocus();
        view.zipCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(view.zipCode.hasFocus());
    }

    @Test
    public void aNumberThatComesInAtOnceIsGroupedForItsOwnType() {
        String[][] cases = {{"345260181590831", "3452 601815 90831", "0831"},
                {"3452 601815 90831", "3452 601815 90831", "0831"}, {"4754323194875742", "4754 3231 9487 5742", "5742"}};
        for (String[] number : cases) {
            placeView();
            if (number[0].contains(" ")) {
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("card", number[0]));
                view.cardView.getCardField().onTextContextMenuItem(android.R.id.paste);
            } else {
                input().commitText(number[0], 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(number[1], view.cardView.getCardField().getText().toString());
            assertSame(view.expiration, focused());
            assertEquals(number[2], view.overlay.getText().toString());
        }
    }
}
