/*
 * Exception for the Facebook API code that carries an integer reason code from the constants
 * below, along with a message or a wrapped cause.
 */
package com.galvibex.net.api.facebook;

public class FacebookException extends Exception {

	public static final String ERROR_TYPE_OAUTH = "OAuthException";

	public static final int JSON_PARSING_ERROR = 1;
	public static final int DOWNLOADING_ERROR = 2;
	public static final int FACEBOOK_ERROR = 3;
	public static final int INCORRECT_PARAMETERS_ERROR = 4;
	public static final int AUTHENTICATION_ERROR = 5;
	public static final int OTHER = 0;

	/**
	 * Stays OTHER (0) when a constructor without a reason is used.
	 */
	private int reason = OTHER;

	public FacebookException(String pDetailMessage) {
		super(pDetailMessage);
	}

	public FacebookException(String pDetailMessage, int reason) {
		super(pDetailMessage);
		this.reason = reason;
	}

	public FacebookException(Exception pThrowable) {
		super(pThrowable);
	}

	public FacebookException(Exception pThrowable,int reason) {
		super(pThrowable);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

	/**
	 * Returns the message alone, without the class name; for wrapped exceptions, Throwable sets
	 * that message to the cause's toString.
	 */
	@Override
	public String toString() {
		return super.getMessage();
	}

}
