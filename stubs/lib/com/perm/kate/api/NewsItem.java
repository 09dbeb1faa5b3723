// Stand-in for the Kate VK API NewsItem model: a post (date in seconds); comments_json is set on
// items of a comments feed (JSON array of comments, see Comment.parse).
package com.perm.kate.api;

public class NewsItem {
	public long source_id;
	public long date;
	public String text;
	public String comments_json;

	public NewsItem(long source_id, long date, String text) {
		this.source_id = source_id;
		this.date = date;
		this.text = text;
	}
}
