/*
 * Signals Twitter API failures as an unchecked exception that carries an integer reason code from
 * the constants below, so callers can branch on getReason() rather than on message text. The
 * reason is set by the two-argument constructor or copied when wrapping another TwitterException;
 * otherwise it stays OTHER.
 */
package com.solronex.net.api.twitter;

import android.util.Log;

public class TwitterException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final String EMPTY_RESPONSE_MESSAGE = "Connection failed. Please try again.";

	public static final int OTHER = 0;
	public static final int CONNECTION_FAILED = 1;
	public static final int RATE_LIMIT = 2;
	public static final int NOT_FOUND = 3; // HTTP 404
	public static final int PARSER_ERROR = 4;
	public static final int USER_NOT_FOUND_ERROR = 5;
	public static final int NO_VIEW_PERMISSION = 6;
	public static final int NO_AVAILABLE_SERVER = 7;
	public static final int RETWEET_ALREADY_SENT = 8;
	public static final int OVER_CAPACITY = 9;
	public static final int CANT_RETWEET_PROTECTED = 10;
	public static final int STATUS_IS_DUPLICATE = 11;
	public static final int TIME_NOT_ACCURATE = 12;
	public static final int AUTHENTICATION_FAILED = 13;
	public static final int DM_NOT_FOLLOWING = 14;
	public static final int GONE = 15;
	public static final int ALREADY_LIKED = 16;
	public static final int REMOVED = 17;
	public static final int REPLY_REMOVED = 18;
	public static final int LIKE_REMOVED_OR_PROTECTED = 19;
	public static final int LONG_TWEET = 20;
	public static final int MEDIA_UPLOAD = 21;
	public static final int NOT_MUTING = 22;
	public static final int FRIEND_REQUEST_ALREADY_SENT = 23;

	public TwitterException(String message) {
		super(message);
	}

	/**
	 * NOT_FOUND and PARSER_ERROR are also logged at info level, and only parser errors have the
	 * message appended to the log line.
	 */
	public TwitterException(String message, int reason) {
		super(message);
		if (reason == NOT_FOUND) {
			Log.i("ExceptionLogger", "404 + not found exception");
		}
		if (reason == PARSER_ERROR) {
			Log.i("ExceptionLogger", "Parser Error" + message);
		}
		this.reason = reason;
	}

	/**
	 * Wrapping keeps the inner reason, so a rethrown RATE_LIMIT still reports RATE_LIMIT, while
	 * any other exception leaves OTHER. The message becomes the cause's toString().
	 */
	public TwitterException(Exception exception) {
		super(exception);
		if (exception instanceof TwitterException) {
			this.reason = ((TwitterException) exception).getReason();
		}
	}

	int reason = 0;

	public int getReason() {
		return reason;
	}

	/**
	 * Returns only the message, without the usual class-name prefix.
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
