/*
 * Callbacks reporting either a charge token or an error message.
 */
package com.ralnenor.interfaces;

public interface ValvoNixTokenizationHandler {

    void tokenizationSuccessfull(String chargeToken);

    void tokenizationFailed(String error);

}
