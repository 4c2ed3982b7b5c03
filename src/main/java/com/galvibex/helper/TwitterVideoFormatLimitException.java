/*
 * A checked exception whose four constructors pass a message and/or cause straight to the matching
 * Exception constructor.
 */
package com.galvibex.helper;

public class TwitterVideoFormatLimitException extends Exception {
  public TwitterVideoFormatLimitException() {
  }

  public TwitterVideoFormatLimitException(String message) {
    super(message);
  }

  public TwitterVideoFormatLimitException(String message, Throwable cause) {
    super(message, cause);
  }

  public TwitterVideoFormatLimitException(Throwable cause) {
    super(cause);
  }
}
