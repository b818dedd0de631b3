package example;

import com.ralnenor.models.ValvoNix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a host app's part, run under Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        ValvoNix sdk = ValvoNix.getInstance();
        System.out.println("SDK version " + ValvoNix.getVersion() + " build " + ValvoNix.getBuild());
        sdk.setApiTokenAndAccountToken("key_example", "acct_example");
        System.out.println("credentials after: " + sdk.checkCredentials());
    }
}
