package com.ralnenor.payment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.ralnenor.interfaces.ValvoNixAuthHandler;
import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ValvoNixDecryptHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixSignatureHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;

import gateway.GatewayServer;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the gateway stand-in for a test class and waits for the SDK's callbacks on the main looper. */
public abstract class GatewayTest {

    static final String KEY = "key_test_1";
    static final String ACCOUNT = "acct_test_1";
    static GatewayServer gateway;

    /**
     * Started once a class, in the test's Android environment (the TLS provider is Robolectric's
     * then). Each test starts from a new SDK instance, as a new app would, with its tokens set.
     */
    @Before
    public void startGatewayAndSetCredentials() throws Exception {
        if (gateway == null) {
            gateway = GatewayServer.start();
            gateway.addAccount(KEY, ACCOUNT, true);
            gateway.addAccount(KEY, "acct_test_2", false);
        }
        newSdk();
        ValvoNix.getInstance().setApiTokenAndAccountToken(KEY, ACCOUNT);
    }

    /** Drops the SDK's instance, so the next getInstance() is the one a new app gets. */
    static void newSdk() throws Exception {
        Field instance = ValvoNix.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
        gateway = null;
    }

    static Card visa() {
        return new Card("4242 4242 4242 4242", 12, 2040, "123", "94107");
    }

    static HashMap<String, Object> amount(double dollars) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", dollars);
        params.put("account_token", ACCOUNT);
        return params;
    }

    /** A sale of a keyed card through the SDK. */
    static Charge sale(double dollars) {
        Outcome sale = new Outcome();
        visa().chargeCard(RuntimeEnvironment.getApplication(), amount(dollars), sale);
        return (Charge) sale.await().value;
    }

    /** Records what a handler was told; await() runs the main looper until that came. */
    static final class Outcome implements ValvoNixPaymentHandler, ValvoNixAuthHandler, ValvoNixCaptureHandler,
            ValvoNixTokenizationHandler, ValvoNixDecryptHandler, ValvoNixSignatureHandler {
        Object value;
        ValvoNixError error;

        Outcome await() {
            long end = System.currentTimeMillis() + 20000;
            while (value == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.yield();
            }
            return this;
        }

        public void transactionSuccessful(Charge charge) { value = charge; }
        public void transactionFailed(ValvoNixError e) { error = e; }
        public void authValid(Charge charge) { value = charge; }
        public void authFailed(ValvoNixError e) { error = e; }
        public void captureSuccessful(Charge charge) { value = charge; }
        public void captureFailed(ValvoNixError e) { error = e; }
        public void tokenizationSuccessful(String token) { value = token; }
        public void tokenizationFailed(ValvoNixError e) { error = e; }
        public void decryptSuccess(HashMap<String, String> card) { value = card; }
        public void decryptFailed(ValvoNixError e) { error = e; }
        public void signatureSuccessful() { value = Boolean.TRUE; }
        public void signatureFailed(ValvoNixError e) { error = e; }
    }
}
