package com.ralnenor.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bbpos.emvswipe.WalkerDevice;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.ValvoNixErrors;
import com.ralnenor.util.CardType;

import gateway.GatewayServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Walker reader through Reader's own calls: the device stand-in in the headset jack, the
 * gateway stand-in for the EMV online step.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkerReaderTest {
    private static final int WALKER = 3;
    private static final String PAN = "4761739001010010";

    private final Context context = RuntimeEnvironment.getApplication();
    private final WalkerDevice device = new WalkerDevice(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0, 0, 0});
    private final List<Object[]> events = new ArrayList<>();
    private static GatewayServer gateway;
    private Reader reader;

    /** The gateway runs for the whole class; each test starts from a new SDK instance, as a new app would. */
    @Before
    public void setUp() throws Exception {
        if (gateway == null) {
            gateway = GatewayServer.start();
            gateway.addAccount("key_walker", "acct_emv", true);
            gateway.addAccount("key_walker", "acct_plain", false);
        }
        Field instance = ValvoNix.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void unplug() {
        device.unplug(context);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
        gateway = null;
    }

    /** The app's device handler: each call is kept as its name followed by its arguments. */
    private ValvoNixDeviceHandler handler() {
        return (ValvoNixDeviceHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ValvoNixDeviceHandler.class}, (proxy, method, args) -> {
                    Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                    event[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return null;
                });
    }

    /** Waits for the handler call of this name (and these first arguments) and takes it off the list. */
    private Object[] await(String name, Object... args) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(name) && Arrays.asList(event).subList(1, 1 + args.length).equals(Arrays.asList(args))) {
                    events.remove(event);
                    return event;
                }
            }
            sleep();
        }
        throw new AssertionError("no " + name + " in " + names());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] event : events) names.add(event[0] + Arrays.toString(Arrays.copyOfRange(event, 1, event.length)));
        return names;
    }

    private void signIn(String account) {
        ValvoNix.getInstance().setApiTokenAndAccountToken("key_walker", account);
        boolean emv = account.equals("acct_emv");
        long end = System.currentTimeMillis() + 10000;
        while (ValvoNix.getInstance().isEMVMerchantAccount() != emv && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertEquals(emv, ValvoNix.getInstance().isEMVMerchantAccount());
    }

    private void connect() {
        device.plugIn(context);
        reader = new Reader(context, handler(), WALKER);
        await("readerIsAttached");
    }

    private HashMap<String, Object> sale(double amount) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        params.put("metadata", new JSONObject());
        return params;
    }

    @Test
    public void plugInAttachesTheWalkerWithItsTrackKsn() {
        connect();
        assertEquals(WALKER, reader.getReaderType());
        assertEquals("FFFF123456789A000002", Reader.serialNumber);
    }

    @Test
    public void swipeReturnsTheCard() {
        connect();
        reader.beginSwipe();
        await("readerIsConnected");
        device.swipe(PAN, "DOE/JANE", "2712", "101");
        Object[] response = await("readerCardResponse");
        Card card = (Card) response[1];
        assertNull(response[2]);
        assertEquals("0010", card.getLast4());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(27, card.getExpirationYear());
        assertEquals("DOE/JANE", card.getName());
        assertEquals(CardType.VISA, card.getCardType());
        assertTrue(card.getEncryptedCardData().startsWith("5214FFFF123456789A000002"));
    }

    @Test
    public void emvSaleIsChargedOnlineAndConfirmed() {
        signIn("acct_emv");
        connect();
        reader.beginEMVTransaction(1250, sale(12.50));
        device.insert(PAN, "VISA CREDIT", "VISA DEBIT");
        await("emvCardDipped");
        Object[] selection = await("emvRequestApplicationSelection");
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), selection[1]);
        Reader.selectApplication(1);
        Object[] result = await("emvTransactionResult");
        Charge charge = (Charge) result[1];
        assertEquals(CFEMVMessage.APPROVED, result[3]);
        assertEquals(0, new java.math.BigDecimal("12.50").compareTo(charge.getAmount()));
        long end = System.currentTimeMillis() + 10000;
        while (gateway.confirmationOf(charge.getToken()) == null && System.currentTimeMillis() < end) sleep();
        assertTrue(gateway.confirmationOf(charge.getToken()).endsWith("8A023030"));
    }

    @Test
    public void chipCardOnAnAccountWithoutEmvIsRefused() {
        signIn("acct_plain");
        connect();
        reader.beginEMVTransaction(1250, sale(12.50));
        device.insert(PAN, "VISA CREDIT");
        Object[] response = await("readerCardResponse");
        assertNull(response[1]);
        assertEquals(ValvoNixErrors.DIP_NOT_SUPPORTED.getError().getMessage(), ((ValvoNixError) response[2]).getMessage());
    }

    @Test
    public void cardDeclineAfterApprovalVoidsTheCharge() {
        signIn("acct_emv");
        connect();
        device.cardDeclines();
        reader.beginEMVTransaction(1250, sale(12.50));
        device.insert(PAN, "VISA CREDIT");
        Object[] result = await("emvTransactionResult");
        assertNull(result[1]);
        assertEquals(CFEMVMessage.DECLINED, result[3]);
        String token = gateway.lastChargeToken();
        long end = System.currentTimeMillis() + 10000;
        while (!gateway.isVoided(token) && System.currentTimeMillis() < end) sleep();
        assertTrue(gateway.isVoided(token));
    }

    @Test
    public void cardRemovedMidwayEndsTheTransaction() {
        signIn("acct_emv");
        connect();
        reader.beginEMVTransaction(1250, sale(12.50));
        device.insert(PAN, "VISA CREDIT", "VISA DEBIT");
        await("emvRequestApplicationSelection");
        device.removeCard();
        Object[] result = await("emvTransactionResult");
        assertNull(result[1]);
        assertFalse((Boolean) result[2]);
        assertEquals(CFEMVMessage.ICC_CARD_REMOVED, result[3]);
        await("emvMessage", CFEMVMessage.ICC_CARD_REMOVED);
    }

    @Test
    public void readerErrorsReachTheAppAsTheirMessages() {
        connect();
        // A reader that does not answer: the controller gives up and the app hears DEVICE_TIMEOUT.
        device.hold();
        reader.beginSwipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        Object[] response = await("readerCardResponse");
        assertEquals(ValvoNixErrors.DEVICE_TIMEOUT.getError(), response[2]);

        // A command the reader does not know.
        connect();
        device.answerWithStatus(-15);
        reader.beginSwipe();
        response = await("readerCardResponse");
        assertEquals("Command not available", ((ValvoNixError) response[2]).getMessage());
        assertEquals(600, ((ValvoNixError) response[2]).getCode());
    }

    @Test
    public void commandWhileTheReaderIsBusyReportsReaderBusy() {
        signIn("acct_emv");
        connect();
        reader.beginEMVTransaction(1250, sale(12.50));
        device.hold();
        device.insert(PAN, "VISA CREDIT");
        await("emvCardDipped");
        reader.beginSwipe();
        Object[] response = await("readerCardResponse");
        assertNotNull(response[2]);
        assertEquals(ValvoNixErrors.READER_BUSY.getError(), response[2]);
    }
}
