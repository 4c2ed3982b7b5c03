/*
 * Holds one queued outgoing message as public fields set once by the constructor: id, message
 * type, account, text, float coordinates, recipient and place id, with no validation.
 */
package com.torviren.misc;

public class OutboxItem {
	public long id;
	public int messagetype;
	public int account_id;
	public String message;
	public float latitude;
	public float longitude;
	public String recipient;
	public long place_id;
	
	public OutboxItem(long id, int messagetype, int account_id, String message, float latitude, float longitude,String recipient,long place_id) {
		this.id = id;
		this.messagetype = messagetype;
		this.account_id = account_id;
		this.message = message;
		this.latitude = latitude;
		this.longitude = longitude;
		this.recipient = recipient;
		this.place_id = place_id;
	}

}
