package com.ralnenor.models;

/**
 * Abstract class to represent models of payments
 */
public abstract class PaymentModel {
    /**
     * Common base so response handlers can take either a Card or a Charge.
     */
    public PaymentModel() {}
}
