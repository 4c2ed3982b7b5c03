/*
 * A checked exception for an unsupported video format. Its four constructors pass the message and
 * cause straight to Exception's matching constructors.
 */
package com.galvibex.helper;

public class NotSupportedOtherVideoFormatException extends Exception
{
    public NotSupportedOtherVideoFormatException() {
    }

    public NotSupportedOtherVideoFormatException(String message) {
        super(message);
    }

    public NotSupportedOtherVideoFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotSupportedOtherVideoFormatException(Throwable cause) {
        super(cause);
    }
}
