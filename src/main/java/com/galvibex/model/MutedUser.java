/*
 * Record of one muted user with public fields, each set once by the constructor exactly as passed,
 * with no checks on the mute end time or the account id.
 */
package com.galvibex.model;

public class MutedUser {

	public long id;
	public String screen_name;
	public long muted_until;
	public String avatar_url;
	public boolean sync;
	public int account_id;

	public MutedUser(long id, String screen_name, long muted_until, String avatar_url, boolean sync, int account_id) {
		this.id = id;
		this.screen_name = screen_name;
		this.muted_until = muted_until;
		this.avatar_url = avatar_url;
		this.sync = sync;
		this.account_id = account_id;
	}
}
