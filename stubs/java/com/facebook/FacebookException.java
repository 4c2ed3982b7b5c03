/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), written from the app's
 * callers: the error handed to FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
