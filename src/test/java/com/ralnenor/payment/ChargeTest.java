package com.ralnenor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnenor.models.Charge;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Charge jobs on a recorded charge, through the SDK and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest extends GatewayTest {

    @Test
    public void refundInPartsThenInFull() {
        Charge charge = sale(20);
        Outcome part = new Outcome();
        Charge.processRefund(charge.getToken(), 5, part);
        Charge partly = (Charge) part.await().value;
        assertEquals(new BigDecimal("5.00"), partly.getAmountRefunded());
        assertFalse(partly.isRefunded());

        Outcome rest = new Outcome();
        Charge.processRefund(charge.getToken(), 15, rest);
        Charge refunded = (Charge) rest.await().value;
        assertEquals(new BigDecimal("20.00"), refunded.getAmountRefunded());
        assertTrue(refunded.isRefunded());
    }

    @Test
    public void voidMarksTheChargeVoided() {
        Outcome outcome = new Outcome();
        Charge.processVoid(sale(8).getToken(), outcome);
        assertTrue(((Charge) outcome.await().value).isVoided());
    }

    @Test
    public void signatureIsStoredWithTheCharge() {
        String token = sale(9).getToken();
        Outcome outcome = new Outcome();
        Charge.sendSignatureData(RuntimeEnvironment.getApplication(), token, "iVBORw0KGgo=", outcome);
        assertEquals(Boolean.TRUE, outcome.await().value);
        assertEquals("iVBORw0KGgo=", gateway.signatureOf(token));
    }

    @Test
    public void cashChargeIsRecordedWithItsMetadata() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", 7.25);
        params.put("metadata", new JSONObject().put("order", "A-17"));
        Outcome outcome = new Outcome();
        Charge.cashCharge(RuntimeEnvironment.getApplication(), params, outcome);
        Charge charge = (Charge) outcome.await().value;
        assertEquals(new BigDecimal("7.25"), charge.getAmount());
        assertEquals("A-17", charge.getMetadata().get("order"));
    }

    @Test
    public void cashChargeWithoutMetadataIsRecorded() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", 3.5);
        Outcome outcome = new Outcome();
        Charge.cashCharge(RuntimeEnvironment.getApplication(), params, outcome);
        assertEquals(new BigDecimal("3.50"), ((Charge) outcome.await().value).getAmount());
    }
}
