package com.ralnenor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnenor.interfaces.ValvoNixBluetoothHandler;
import com.ralnenor.models.BluetoothReader;
import com.ralnenor.models.Card;
import com.ralnenor.util.CardType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private Application app;
    private BtMagReader device;
    private final Events events = new Events();
    private BluetoothReader reader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        device = new BtMagReader(ADDRESS);
        reader = new BluetoothReader(app, events);
    }

    @Test
    public void connectsAndSendsTheDefaultSettings() {
        assertTrue(reader.connectToBluetoothReader(ADDRESS));
        await("readerIsConnected");
        assertTrue(reader.isBluetoothConnected());

        reader.setDefaultBTMagSettings();
        await("readerReset");
        assertEquals(DEFAULT_SETTINGS, hex(device.commands()));
    }

    @Test
    public void refusedConnectionIsAnError() throws Exception {
        device.refuseConnections();
        reader.connectToBluetoothReader(ADDRESS);
        await("readerConnectionError");
        assertFalse(reader.isBluetoothConnected());
    }

    @Test
    public void swipeGivesTheCard() throws Exception {
        connect();
        device.swipe("4111111111111111", "DOE/JOHN", "2612");
        await("readerCardResponse");
        Card card = events.card;
        assertEquals("1111", card.getLast4());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(26, card.getExpirationYear());
        assertEquals("JOHN DOE", card.getName().trim());
        assertEquals(CardType.VISA, card.getCardType());
    }

    @Test
    public void swipeWithoutTrackOneFails() throws Exception {
        connect();
        device.send(";4111111111111111=26121010000000000000?\r");
        await("deviceSwipeFailed");
        assertFalse(events.has("readerCardResponse"));
    }

    @Test
    public void wizardFindsAndLinksTheReader() {
        reader.showBluetoothConnectPrompt();
        Dialog wizard = ShadowDialog.getLatestDialog();
        assertTrue(wizard.isShowing());

        find(wizard.getWindow().getDecorView(), "Next").performClick();
        assertTrue(device.answerDiscovery(app));
        await("readerIsConnected");
        assertEquals(DEFAULT_SETTINGS, hex(device.commands()));
        assertTrue(events.has("readerReset"));

        reader.closeBluetoothPrompt();
        assertFalse(wizard.isShowing());
    }

    @Test
    public void destroyDisconnects() {
        connect();
        reader.destroy();
        await("readerIsDisconnected");
        assertFalse(reader.isBluetoothConnected());
    }

    /** Format 0x31, track selection 0x33, encryption 0x31, track data 0x31, encoding, expiry. */
    private static final List<String> DEFAULT_SETTINGS = List.of(
            "02531A01310378", "02531301330373", "02534C0131032E", "02531D0131037F",
            "025385013103E7", "02535001310332");

    private void connect() {
        reader.connectToBluetoothReader(ADDRESS);
        await("readerIsConnected");
    }

    private void await(String event) {
        long end = System.currentTimeMillis() + 5000;
        while (!events.has(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(event + " not heard; heard " + events.names, events.has(event));
    }

    private static List<String> hex(List<byte[]> frames) {
        List<String> out = new ArrayList<String>();
        for (byte[] frame : frames) {
            StringBuilder sb = new StringBuilder();
            for (byte b : frame) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            out.add(sb.toString());
        }
        return out;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static final class Events implements ValvoNixBluetoothHandler {
        final List<String> names = new ArrayList<String>();
        Card card;

        boolean has(String name) {
            return names.contains(name);
        }

        public void readerIsConnecting() { names.add("readerIsConnecting"); }
        public void readerIsConnected() { names.add("readerIsConnected"); }
        public void readerIsDisconnected() { names.add("readerIsDisconnected"); }
        public void readerConnectionError() { names.add("readerConnectionError"); }
        public void readerReset() { names.add("readerReset"); }
        public void readerTimeout() { names.add("readerTimeout"); }
        public void readerCardResponse(Card c) { card = c; names.add("readerCardResponse"); }
        public void deviceSwipeFailed() { names.add("deviceSwipeFailed"); }
        public void deviceSwipeTimeout() { names.add("deviceSwipeTimeout"); }
        public void deviceNotSupported() { names.add("deviceNotSupported"); }
        public void deviceNotFound() { names.add("deviceNotFound"); }
    }
}
