package com.ralnenor.models;

/**
 * An error message together with its error code.
 */
public final class ErrorResult {

  /**
   * Both fields are set only in the constructor, so an instance never changes.
   */
  private String message;
  private int code;

  /**
   * Instantiates a new Error result.

   * @param message the response message
   * @param code    the response code
   */
  public ErrorResult(String message, int code) {
    this.message = message;
    this.code = code;
  }

  /**
   * Returns the error code.

   * @return the code
   */
  public final int getCode() {
    return code;
  }

  /**
   * Returns the error message.

   * @return the message
   */
  public final String getMessage() {
    return message;
  }
}
