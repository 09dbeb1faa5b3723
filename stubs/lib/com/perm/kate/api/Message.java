// Stand-in for the Kate VK API Message model (date in seconds).
package com.perm.kate.api;

public class Message {
	public long mid;
	public long uid;
	public long date;
	public String body;
	public boolean read_state;

	public Message(long mid, long uid, long date, String body, boolean read_state) {
		this.mid = mid;
		this.uid = uid;
		this.date = date;
		this.body = body;
		this.read_state = read_state;
	}
}
