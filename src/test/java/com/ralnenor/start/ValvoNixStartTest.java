package com.ralnenor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvoNixStartTest {

    @After
    public void dropHandler() {
        ValvoNix.setLoggingHandler(null);
    }

    @Test
    public void tokensAreKeptAndReadBack() {
        ValvoNix.getInstance().setApiTokenAndAccountToken("key_live_1", "acct_1");
        assertEquals("key_live_1", ValvoNix.getInstance().getApiToken());
        assertEquals("acct_1", ValvoNix.getInstance().getAccountToken());
        assertNull(ValvoNix.getInstance().checkCredentials());
    }

    @Test
    public void checkCredentialsNamesTheMissingValue() {
        ValvoNix sdk = ValvoNix.getInstance();
        sdk.setApiTokenAndAccountToken("", "acct_1");
        assertSame(ValvoNixError.API_KEY_NOT_SET, sdk.checkCredentials());
        sdk.setApiTokenAndAccountToken("YOUR_API_TOKEN", "acct_1");
        assertSame(ValvoNixError.API_KEY_NOT_SET, sdk.checkCredentials());
        sdk.setApiTokenAndAccountToken("key_live_1", "");
        assertSame(ValvoNixError.ACCOUNT_TOKEN_NOT_SET, sdk.checkCredentials());
        sdk.setApiTokenAndAccountToken("key_live_1", "YOUR_ACCOUNT_TOKEN");
        assertSame(ValvoNixError.ACCOUNT_TOKEN_NOT_SET, sdk.checkCredentials());
    }

    @Test
    public void logLinesReachTheAppsHandler() {
        final List<String> lines = new ArrayList<>();
        ValvoNix.getInstance().setLogging(true);
        ValvoNix.setLoggingHandler(lines::add);
        Logger.log("hello");
        assertEquals(1, lines.size());
        assertEquals("hello", lines.get(0));
    }

    @Test
    public void versionAndBuild() {
        assertEquals("3.0.6", ValvoNix.getVersion());
        assertEquals(6, ValvoNix.getBuild());
    }
}
