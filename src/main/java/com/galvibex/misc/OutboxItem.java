/*
 * Holds one queued outgoing message with its account, message type, position and place, set once
 * through the constructor.
 */
package com.galvibex.misc;

public class OutboxItem {
	
public long id;
public int messagetype;
public int account_id;
public String message;

public float latitude;
public float longitude;
public long place_id;

public String recipient;

	
	/**
	 * The answer_to_id argument is stored in recipient.
	 */
	public OutboxItem(long id, int messagetype, int account_id, String message, float latitude2, float longitude2, String answer_to_id, long place_id) {
		this.id=id;
		this.messagetype=messagetype;
		this.account_id=account_id;
		this.message= message;
		this.latitude=latitude2;
		this.longitude=longitude2;
		this.recipient=answer_to_id;
		this.place_id=place_id;
	}

}
