package com.ralnenor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.stubs.RamblerDevice;
import com.ralnenor.util.CardType;
import com.zallatia.unimagsdk.io.ReaderDevice;

import gateway.GatewayServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RamblerReaderTest {
    private static final byte[] KSN = {(byte) 0xff, (byte) 0xff, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xe0, 0x00, 0x05};
    private static final String KSN_HEX = "ffff9876543210e00005";

    private final Context context = RuntimeEnvironment.getApplication();
    private final RamblerDevice device = new RamblerDevice();
    private final Events events = new Events();
    private Reader reader;

    @After
    public void stopReader() {
        if (reader != null) {
            reader.StopReader();
        }
    }

    @Test
    public void plugInAttachesTheRamblerAndUnplugDisconnects() {
        reader = new Reader(context, events, ReaderType.RAMBLER_READER.value);
        awaitEvent("readerIsDisconnected");
        events.names.clear();

        device.send(RamblerDevice.ksnFrame(KSN));
        device.plugIn(context);
        awaitEvent("readerIsAttached");
        assertEquals(List.of("readerIsConnecting", "readerIsAttached"), events.names);
        assertEquals(ReaderType.RAMBLER_READER.value, reader.getReaderType());

        device.unplug(context);
        awaitEvent("readerIsDisconnected");
        assertEquals(ReaderType.AUTO_DETECT.value, reader.getReaderType());
    }

    @Test
    public void autoDetectFindsTheRamblerAndTheNextReaderStartsWithIt() {
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        ValvoNix.getInstance().setLogging(true);
        ValvoNix.setLoggingHandler(log::add);
        try {
            ReaderDevice.reset("none");
            connect(new Reader(context, events));
            assertEquals(ReaderType.RAMBLER_READER.value, context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE)
                    .getInt("LAST_USED_READER_KEY", -1));
            assertTrue(log.contains("Connecting with shuttle attempt..."));
            reader.StopReader();

            log.clear();
            events.names.clear();
            device.send(RamblerDevice.ksnFrame(KSN));
            reader = new Reader(context, events);
            awaitEvent("readerIsAttached");
            assertFalse(log.contains("Connecting with shuttle attempt..."));
            assertEquals("RAMBLER", reader.getReaderName());
        } finally {
            ValvoNix.setLoggingHandler(null);
        }
    }

    @Test
    public void swipedCardArrivesWithTheValuesOfTheFrame() {
        connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
        byte[] encrypted = new byte[120];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) (i * 37 + 11);
        }

        reader.beginSwipe();
        awaitEvent("readerIsConnected");
        device.send(RamblerDevice.swipeFrame("4111111111111111", "DOE/JOHN", "2709", KSN, encrypted));
        awaitEvent("readerCardResponse");

        Card card = events.card;
        assertNull(events.error);
        assertEquals("1111", card.getLast4());
        assertEquals("DOE/JOHN", card.getName());
        assertEquals(9, card.getExpirationMonth());
        assertEquals(27, card.getExpirationYear());
        assertSame(CardType.VISA, card.getCardType());
        StringBuilder data = new StringBuilder("4514").append(KSN_HEX);
        for (byte b : encrypted) {
            data.append(String.format("%02x", b & 0xff));
        }
        assertEquals(data.toString(), card.getEncryptedCardData());
    }

    @Test
    public void aFrameWithABadCrcIsASwipeError() {
        connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
        byte[] frame = RamblerDevice.swipeFrame("4111111111111111", "DOE/JOHN", "2709", KSN, new byte[120]);
        frame[frame.length - 1] ^= 0x5a;

        reader.beginSwipe();
        awaitEvent("readerIsConnected");
        device.send(frame);
        awaitEvent("readerCardResponse");
        assertNull(events.card);
        assertSame(ValvoNixError.SWIPE_ERROR, events.error);
    }

    @Test
    public void stoppedSwipeReadsNoCard() throws InterruptedException {
        connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
        reader.beginSwipe();
        awaitEvent("readerIsConnected");

        reader.StopSwipe();
        device.send(RamblerDevice.swipeFrame("4111111111111111", "DOE/JOHN", "2709", KSN, new byte[120]));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.names.contains("readerCardResponse"));
    }

    @Test
    public void swipeTimesOutAfterTheSetDuration() {
        connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
        reader.setSwipeTimeoutDuration(5);
        reader.beginSwipe();
        awaitEvent("readerIsConnected");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(events.names.contains("readerCardResponse"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitEvent("readerCardResponse");
        assertNull(events.card);
        assertSame(ValvoNixError.SWIPE_TIMEOUT, events.error);
    }

    @Test
    public void theSwipeTimeoutStaysWhenTheReaderIsPluggedInAgain() {
        connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
        reader.setSwipeTimeoutDuration(5);
        device.unplug(context);
        awaitEvent("readerIsDisconnected");
        events.names.clear();
        connect(reader);
        reader.beginSwipe();
        awaitEvent("readerIsConnected");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitEvent("readerCardResponse");
        assertSame(ValvoNixError.SWIPE_TIMEOUT, events.error);
    }

    @Test
    public void profilesAreFetchedFromTheGatewayAndThePhonesIsPosted() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        try {
            String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            gateway.putProfile(new JSONObject().put("device_model", model)
                    .put("rambler_compatibility", 2).put("walker_compatibility", 3).put("shuttle_compatibility", 1));
            Reader.loadReaderProfiles(context);
            await(() -> context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE).getInt("walker_compatibility", 0) == 3);
            assertEquals(2, context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE).getInt("rambler_compatibility", 0));

            gateway.putProfile(new JSONObject().put("device_model", model));
            connect(new Reader(context, events, ReaderType.RAMBLER_READER.value));
            await(() -> gateway.profileOf(model).has("walker_compatibility"));
            JSONObject posted = gateway.profileOf(model);
            assertEquals(2, posted.getInt("rambler_compatibility"));
            assertEquals(3, posted.getInt("walker_compatibility"));
            assertEquals(1, posted.getInt("shuttle_compatibility"));
        } finally {
            gateway.stop();
        }
    }

    /** Plugs the device in with its KSN ready and waits until the reader is attached. */
    private void connect(Reader created) {
        reader = created;
        device.send(RamblerDevice.ksnFrame(KSN));
        device.plugIn(context);
        awaitEvent("readerIsAttached");
    }

    private void awaitEvent(String name) {
        await(() -> events.names.contains(name));
    }

    /** Runs the main looper until the condition holds; the reader's worker threads post to it. */
    private static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's device handler: records what the reader tells it. */
    private static final class Events implements ValvoNixDeviceHandler {
        final List<String> names = new ArrayList<>();
        Card card;
        ValvoNixError error;

        public void readerCardResponse(Card card, ValvoNixError error) {
            this.card = card;
            this.error = error;
            names.add("readerCardResponse");
        }

        public void readerIsAttached() {
            names.add("readerIsAttached");
        }

        public void readerIsConnected(boolean firmwareIsCurrent, ValvoNixError error) {
            names.add("readerIsConnected");
        }

        public void readerIsConnecting() {
            names.add("readerIsConnecting");
        }

        public void readerIsDisconnected() {
            names.add("readerIsDisconnected");
        }

        public void readerSwipeDetected() {
        }

        public void readerSwipeDidCancel() {
        }

        public void deviceBeginSwipe() {
        }

        public void readerFail(String responseCode, int readerId) {
        }

        public void emvTransactionResult(Charge charge, boolean success, CFEMVMessage message) {
        }

        public void emvRequestApplicationSelection(ArrayList<String> cardCompanies) {
        }

        public void emvMessage(CFEMVMessage message) {
        }

        public void emvCardResponse(String fieldName, String fieldValue) {
        }

        public void emvCardResponse(HashMap<String, Object> response) {
        }

        public void emvErrorResponse(ValvoNixError error) {
        }

        public void emvAmountRequested() {
        }

        public void emvCardDipped() {
        }

        public void emvCardRemoved() {
        }

        public void readerNotDetected() {
        }

        public void readerBatteryLow() {
        }
    }
}
