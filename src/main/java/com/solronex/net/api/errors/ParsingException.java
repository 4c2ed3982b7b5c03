package com.solronex.net.api.errors;

/**
 * Thrown when a server answer cannot be parsed; the parser's own exception is the cause.
 */
public class ParsingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParsingException(Throwable cause) {
        super(cause);
    }
}
