// Stand-in for the Kate VK API Newsfeed model: items plus the users and groups they mention.
package com.perm.kate.api;

import java.util.ArrayList;

public class Newsfeed {
	public ArrayList<User> profiles = new ArrayList<User>();
	public ArrayList<Group> groups = new ArrayList<Group>();
	public ArrayList<NewsItem> items = new ArrayList<NewsItem>();
}
