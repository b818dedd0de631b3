package com.ralnenor.shuttle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import com.ralnenor.interfaces.ValvoNixAutoConfigHandler;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.models.ValvoNixErrors;
import com.ralnenor.util.CardType;
import com.zallatia.unimagsdk.io.ReaderDevice;

import gateway.GatewayServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Shuttle reader through Reader's own calls, with the reader type set to Shuttle. */
@RunWith(RobolectricTestRunner.class)
public class ShuttleReaderTest {
    // The reader's data carry ten characters before track 1 (the code reads the card number's
    // first digits from position 12 of the first field).
    private static final String TRACKS = "0000000000%B4111111111111111^DOE/JOHN^2512101000000000000?";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    private Reader reader;

    @After
    public void stop() {
        if (reader != null) reader.StopReader();
    }

    @Test
    public void plugInConnectsTheShuttle() {
        connect("9600");
        assertEquals(Arrays.asList("readerIsDisconnected", "readerIsConnecting", "readerIsAttached"), names());
        assertEquals(ReaderType.SHUTTLE_READER.value, reader.getReaderType());
    }

    @Test
    public void plugInThatTheDeviceMarksAsNoFalseEventConnectsTheShuttle() {
        ReaderDevice.reset("9600");
        reader = new Reader(context, handler(ValvoNixDeviceHandler.class), ReaderType.SHUTTLE_READER.value);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("false_event", 0));
        await("readerIsAttached");
    }

    @Test
    public void swipeGivesTheCardFromTheTrackData() {
        connect("9600");
        reader.beginSwipe();
        ReaderDevice.swipe(TRACKS);
        Object[] response = await("readerCardResponse");
        assertTrue(names().contains("readerIsConnected"));
        Card card = (Card) response[1];
        assertNull(response[2]);
        assertEquals("1111", card.getLast4());
        assertEquals("JOHN DOE ", card.getName());
        assertEquals(12, (int) card.getExpirationMonth());
        assertEquals(25, (int) card.getExpirationYear());
        assertSame(CardType.VISA, card.getCardType());
    }

    @Test
    public void swipeWithoutNameAndExpiryIsASwipeError() {
        connect("9600");
        reader.beginSwipe();
        ReaderDevice.swipe("0000000000%B4111111111111111?");
        Object[] response = await("readerCardResponse");
        assertNull(response[1]);
        assertSame(ValvoNixErrors.SWIPE_ERROR.getError(), response[2]);
    }

    @Test
    public void swipeNotMadeInTimeIsASwipeTimeout() {
        connect("9600");
        reader.setSwipeTimeoutDuration(1);
        reader.beginSwipe();
        Object[] response = await("readerCardResponse");
        assertNull(response[1]);
        assertSame(ValvoNixErrors.SWIPE_TIMEOUT.getError(), response[2]);
    }

    @Test
    public void autoConfigFindsTheSettingsTheReaderAnswersAndTheNextConnectionUsesThem() {
        startAutoConfig("2400");
        await("autoConfigFinished");
        await("readerIsAttached");
        assertEquals(Arrays.asList(33, 66, 100), progress());

        reader.StopReader();
        events.clear();
        reader = new Reader(context, handler(ValvoNixDeviceHandler.class), ReaderType.SHUTTLE_READER.value);
        await("readerIsAttached");
        reader.beginSwipe();
        ReaderDevice.swipe(TRACKS);
        assertEquals("1111", ((Card) await("readerCardResponse")[1]).getLast4());
    }

    @Test
    public void autoConfigThatFindsNoSettingsFailsOnceAndStops() {
        startAutoConfig("1200");
        await("autoConfigFailed");
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList(33, 66, 100), progress());
        assertEquals(1, Collections.frequency(names(), "autoConfigFailed"));
    }

    @Test
    public void aFoundProfileFetchedBackFromTheGatewayConnectsTheSameReader() throws Exception {
        startAutoConfig("4800");
        await("readerIsAttached");
        reader.StopReader();
        GatewayServer gateway = GatewayServer.start();
        try {
            // A new app: its profile is not posted yet, and the connection with the found settings posts it.
            profilesPosted(false);
            reader = new Reader(context, handler(ValvoNixDeviceHandler.class), ReaderType.SHUTTLE_READER.value);
            await(() -> gateway.profileOf(Build.MANUFACTURER + " " + Build.MODEL) != null);
            reader.StopReader();
            // Another install on the same phone model gets the profile from the gateway.
            SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
            preferences.edit().clear().commit();
            Reader.loadReaderProfiles(context);
            await(() -> preferences.getInt("shuttle_compatibility", 0) == 2);
            events.clear();
            reader = new Reader(context, handler(ValvoNixDeviceHandler.class), ReaderType.SHUTTLE_READER.value);
            await("readerIsAttached");
        } finally {
            gateway.stop();
            profilesPosted(false);
        }
    }

    private void startAutoConfig(String deviceBaudRate) {
        ReaderDevice.reset(deviceBaudRate);
        reader = new Reader(context, handler(ValvoNixDeviceHandler.class), handler(ValvoNixAutoConfigHandler.class),
                ReaderType.SHUTTLE_READER.value);
        reader.startAutoConfigProcess();
        plug(1);
    }

    private List<Integer> progress() {
        List<Integer> progress = new ArrayList<>();
        for (Object[] e : new ArrayList<>(events))
            if (e[0].equals("autoConfigProgressUpdate")) progress.add((Integer) e[1]);
        return progress;
    }

    private static void profilesPosted(boolean posted) throws Exception {
        Field field = Class.forName("com.ralnenor.models.ProfileResource").getDeclaredField("profilesPosted");
        field.setAccessible(true);
        field.setBoolean(null, posted);
    }

    private void connect(String deviceBaudRate) {
        ReaderDevice.reset(deviceBaudRate);
        reader = new Reader(context, handler(ValvoNixDeviceHandler.class), ReaderType.SHUTTLE_READER.value);
        plug(1);
        await("readerIsAttached");
    }

    private void plug(int state) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    private <T> T handler(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            Object[] event = new Object[1 + (args == null ? 0 : args.length)];
            event[0] = method.getName();
            if (args != null) System.arraycopy(args, 0, event, 1, args.length);
            events.add(event);
            return null;
        }));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] e : new ArrayList<>(events)) names.add((String) e[0]);
        return names;
    }

    private Object[] await(String name) {
        await(() -> names().contains(name));
        return events.get(names().indexOf(name));
    }

    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("not done; calls: " + names());
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
