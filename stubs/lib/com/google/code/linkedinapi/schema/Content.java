// Stand-in for the content (title) of a linkedin-j share.
package com.google.code.linkedinapi.schema;

public class Content {
	private final String title;

	public Content(String title) { this.title = title; }

	public String getTitle() { return title; }
}
