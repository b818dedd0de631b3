/*
 * Base for the request models: post passes route, parameters and a TransactionCallback wrapping
 * handler to a new a_2 instance's a method.
 */
package com.ralnenor.models;

import com.b.a.a.a_2;
import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

public abstract class ApiClient {

    protected final void post(String route, i parameters, ValvoNixPaymentHandler handler) {
        new a_2().a(route, parameters, new TransactionCallback(this, handler));
    }

}
