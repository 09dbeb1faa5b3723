// Stand-in for the Kate VK API Group model (a group's posts carry source_id = -gid).
package com.perm.kate.api;

public class Group {
	public long gid;
	public String name;
	public String screen_name;

	public Group(long gid, String name, String screen_name) {
		this.gid = gid;
		this.name = name;
		this.screen_name = screen_name;
	}
}
