// Stand-in for the Kate VK API User model.
package com.perm.kate.api;

public class User {
	public long uid;
	public String first_name;
	public String last_name;

	public User(long uid, String first_name, String last_name) {
		this.uid = uid;
		this.first_name = first_name;
		this.last_name = last_name;
	}
}
