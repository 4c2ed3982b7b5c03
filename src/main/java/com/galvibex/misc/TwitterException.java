/*
 * Carries a failed API call's message together with one of the numeric reason codes below, which
 * callers read through getReason. The message-only and wrapped-exception constructors leave the
 * reason at OTHER. toString returns just the message, without the class name.
 */
package com.galvibex.misc;

import android.util.Log;

/**
 * This exception is thrown when Twitter API access fails. It is a kind of the newer API's
 * TwitterException, so code that catches that one catches this one too.
 */
public class TwitterException extends com.solronex.net.api.twitter.TwitterException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the two-argument constructor; the other constructors keep OTHER.
	 */
	int reason = OTHER;
	public static final int OTHER = 0;	 
	public final static int CONNECTION_FAILED = 1;
    public final static int RATE_LIMIT = 2;
    public final static int NOT_FOUND = 3;
    public final static int PARSER_ERROR = 4;
    public final static int USER_NOT_FOUND_ERROR =5;
    public final static int NO_VIEW_PERMISSION=6;
    public final static int NO_AVAILABLE_SERVER=7;
    public final static int RETWEET_ALREADY_SENT=8;
    public final static int OVER_CAPACITY=9;
    public final static int CANT_RETWEET_PROTECTED=10;
    public final static int STATUS_IS_DUPLICATE=11;
    public final static int TIME_NOT_ACCURATE=12;
    public static final int AUTHENTICATION_FAILED = 13;
    public static final int DM_NOT_FOLLOWING = 14;
    int twitter_server_timestamp=0;

	
	public TwitterException(String msg) {
		super(msg);
	}
	
	public TwitterException(String msg, int reason) {
		super(msg);
		// Only NOT_FOUND and PARSER_ERROR are logged, and the parser case appends the message.
		if (reason==NOT_FOUND){
			Log.i("ExceptionLogger", "404 + not found exception");
		}
		if (reason==PARSER_ERROR){
			Log.i("ExceptionLogger", "Parser Error" + msg);
		}
		this.reason = reason;
	}

	public TwitterException(Exception e) {
		super(e);
	}
	
	@Override
	public String toString(){
		return getMessage();
	}

	public int getReason() {
		return reason;
	}
}
