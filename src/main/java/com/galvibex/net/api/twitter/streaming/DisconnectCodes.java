/*
 * Gives names to the integer codes 1 to 12 that a stream disconnect can carry; the listeners'
 * disconnect callbacks take such a code as a plain int.
 */
package com.galvibex.net.api.twitter.streaming;

public final class DisconnectCodes {
    public static final int CODE_SHUTDOWN = 1;
    public static final int CODE_DUPLICATE_STREAM = 2;
    public static final int CODE_CONTROL_REQUEST = 3;
    public static final int CODE_STALL = 4;
    public static final int CODE_NORMAL = 5;
    public static final int CODE_TOKEN_REVOKED = 6;
    public static final int CODE_ADMIN_LOGOUT = 7;
    public static final int CODE_RESERVED = 8;
    public static final int CODE_MAX_MESSAGE_LIMIT = 9;
    public static final int CODE_STREAM_EXCEPTION = 10;
    public static final int CODE_BROKER_STALL = 11;
    public static final int CODE_SHED_LOAD = 12;
}
