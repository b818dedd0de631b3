package com.ralnenor.payment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralnenor.models.ValvoNix;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MerchantAccountTest extends GatewayTest {

    private static boolean becomes(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void settingBothTokensAsksTheServerWhetherTheAccountTakesEmv() {
        ValvoNix sdk = ValvoNix.getInstance();
        assertTrue(becomes(sdk::isEMVMerchantAccount));
        sdk.setApiTokenAndAccountToken(KEY, "acct_test_2");
        assertTrue(becomes(() -> !sdk.isEMVMerchantAccount()));
    }
}
