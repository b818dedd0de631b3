package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;

import gateway.GatewayServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a host app's part, run under Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // the gateway stand-in (stubs/gateway) plays the payment server, with the example's account
        GatewayServer gateway = GatewayServer.start();
        gateway.addAccount("key_example", "acct_example", false);
        ValvoNix sdk = ValvoNix.getInstance();
        System.out.println("SDK version " + ValvoNix.getVersion() + " build " + ValvoNix.getBuild());
        sdk.setApiTokenAndAccountToken("key_example", "acct_example");
        System.out.println("checkCredentials(): " + sdk.checkCredentials());

        Card card = new Card("4242 4242 4242 4242", 12, 2040, "123", "94107");
        final Object[] result = new Object[1];
        card.tokenize(RuntimeEnvironment.getApplication(), new ValvoNixTokenizationHandler() {
            public void tokenizationSuccessful(String token) { result[0] = "card token " + token; }
            public void tokenizationFailed(ValvoNixError error) { result[0] = "tokenize failed: " + error; }
        });
        System.out.println(waitFor(result));

        HashMap<String, Object> sale = new HashMap<>();
        sale.put("amount", 12.50);
        sale.put("account_token", "acct_example");
        result[0] = null;
        card.chargeCard(RuntimeEnvironment.getApplication(), sale, new ValvoNixPaymentHandler() {
            public void transactionSuccessful(Charge charge) {
                result[0] = "charge " + charge.getToken() + ": " + charge.getAmount()
                        + ", captured " + charge.isCaputred();
            }
            public void transactionFailed(ValvoNixError error) { result[0] = "charge failed: " + error; }
        });
        System.out.println(waitFor(result));
        gateway.stop();
    }

    /** The SDK answers on the main looper: run it until the answer came. */
    private static Object waitFor(Object[] result) {
        for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
        }
        return result[0];
    }
}
